// Stand-in for the Android device that opens the app: under Robolectric (the host) it builds
// MainActivity as the launcher would, prints the app's log lines and waits for its update to end,
// then opens the app a second time on the same device. It does no work of the app's own.
// Run: mvn -B test -Dtest=IniciarApp -Djogo.servidor=http://127.0.0.1:PORT
package com.valbezo.stubs

import com.valbezo.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IniciarApp {

    @Test
    fun abrirOAppDuasVezes() {
        ShadowLog.stream = System.out
        repeat(2) {
            println("== abrindo o app (${it + 1}a vez) ==")
            val tela = Robolectric.buildActivity(MainActivity::class.java).setup()
            tela.get().atualizacao.join()
            tela.pause().stop().destroy()
        }
    }
}
