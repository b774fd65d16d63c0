/*
 * Opens MainActivity against a local ServidorDoJogo serving stubs/jogo with APK version 2 and
 * waits for its update thread. It then checks that every game file landed under filesDir/jogo byte
 * for byte and that the newer APK was saved in cacheDir. The finally block stops the server even
 * when a check fails.
 */
package com.valbezo

import com.valbezo.stubs.ServidorDoJogo
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun aberturaTrazOsArquivosDoJogo() {
        val servidor = ServidorDoJogo(File("stubs/jogo"), File("stubs/valbezo.apk"), 2)
        try {
            System.setProperty("jogo.servidor", "http://127.0.0.1:${servidor.porta}")
            val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            tela.atualizacao.join()

            for (caminho in listOf("init.lua", "data/itens.txt", "modules/inicio.lua")) {
                assertArrayEquals(File("stubs/jogo", caminho).readBytes(), File(tela.filesDir, "jogo/$caminho").readBytes())
            }
            assertTrue(File(tela.cacheDir, "valbezo-2.apk").isFile)
        } finally {
            servidor.parar()
        }
    }
}
