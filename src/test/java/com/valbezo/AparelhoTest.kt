/*
 * Tests the device helpers under Robolectric by setting shadow state for system services, the
 * package manager and Settings, and then calling the helper. EstadoDoAparelho.ler gives a
 * "level,charging,network" string. Haptica.tocar vibrates or stays still depending on the vibrator
 * and the scale. BloqueadorSamsung decides from the manufacturer, a settings screen that resolves,
 * and the switch key read across the Settings tables. Each call reads whatever shadow state was
 * set before it, so setup must come first.
 */
package com.valbezo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.util.ReflectionHelpers

/** The device helpers that the game's screens call: state, haptics and the Samsung blocker. */
@RunWith(RobolectricTestRunner::class)
class AparelhoTest {

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun estadoLeNivelCargaERede() {
        val bateria = shadowOf(app.getSystemService(BatteryManager::class.java))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the capabilities of the current active network with ones holding only the given
        // transport, so each call switches what ler reports.
        fun rede(transporte: Int) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transporte) },
        )

        rede(NetworkCapabilities.TRANSPORT_CELLULAR)
        // With no battery properties set, capacity reads as -1 and charging as 0, and cellular
        // transport is written as "celular".
        assertEquals("-1,0,celular", EstadoDoAparelho.ler(app))

        bateria.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 85)
        bateria.setIsCharging(true)
        rede(NetworkCapabilities.TRANSPORT_WIFI)
        assertEquals("85,1,wifi", EstadoDoAparelho.ler(app))

        // Clearing the active network makes ler report "sem", while the battery values set earlier
        // stay as they were.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals("85,1,sem", EstadoDoAparelho.ler(app))
    }

    private fun vibrador(): Vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator

    /** Haptica keeps the vibrator it found: each case starts it again on this test's device. */
    private fun tocarDeNovo(tipo: Int, escala: Float) {
        // The field name must match Haptica's field, or the reflection call fails and every haptic
        // test breaks.
        ReflectionHelpers.setField(Haptica, "iniciado", false)
        Haptica.tocar(app, tipo, escala)
    }

    @Test
    fun hapticaTocaSoComVibradorEEscala() {
        val v = shadowOf(vibrador())
        tocarDeNovo(Haptica.FORTE, 0f)
        assertFalse(v.isVibrating)

        tocarDeNovo(Haptica.FORTE, 1f)
        // Scale 0 gives no vibration and scale 1 does, for the same FORTE effect.
        assertTrue(v.isVibrating)

        v.setSupportedPrimitives(listOf(VibrationEffect.Composition.PRIMITIVE_TICK, VibrationEffect.Composition.PRIMITIVE_CLICK))
        tocarDeNovo(Haptica.ERRO, 0.5f)
        // At scale 0.5 both primitives of ERRO carry 0.4, so the scale is not passed through
        // unchanged, and the second primitive starts 70 ms after the first.
        assertEquals(listOf(0.4f, 0.4f), v.primitiveSegmentsInPrimitiveEffects!!.map { it.scale })
        assertEquals(70, v.primitiveSegmentsInPrimitiveEffects!![1].delay)
    }

    @Test
    fun hapticaSemVibradorNaoToca() {
        val v = shadowOf(vibrador())
        v.setHasVibrator(false)
        tocarDeNovo(Haptica.CLIQUE, 1f)
        // Haptica found no vibrator on the reset call and, with iniciado left true, keeps that
        // result, so turning the vibrator back on does not make the next tocar vibrate.
        v.setHasVibrator(true)
        Haptica.tocar(app, Haptica.CLIQUE, 1f)
        assertFalse(v.isVibrating)
    }

    private val tela = "com.samsung.android.rampart.action.MAIN_SETTING_ACTIVITY"
    private val chave = "rampart_main_switch_enabled"

    @Test
    fun bloqueadorSoExisteEmSamsungComATela() {
        // Makes the tela action resolve to an activity, since existe needs both this and the
        // matching manufacturer.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(tela),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.samsung.android.rampart"; name = "Main" } },
        )
        ShadowBuild.setManufacturer("Google")
        assertFalse(BloqueadorSamsung.existe(app))
        assertFalse(BloqueadorSamsung.podeEstarBloqueando(app))

        ShadowBuild.setManufacturer("samsung")
        assertTrue(BloqueadorSamsung.existe(app))
        assertTrue(BloqueadorSamsung.podeEstarBloqueando(app)) // chave ausente: nao se sabe
        // With the key at 0 in Secure, the blocker is known to be off and podeEstarBloqueando
        // turns false.
        Settings.Secure.putInt(app.contentResolver, chave, 0)
        assertFalse(BloqueadorSamsung.podeEstarBloqueando(app))
    }

    @Test
    fun bloqueadorSemSamsungNemTelaNaoExiste() {
        ShadowBuild.setManufacturer("samsung")
        // The manufacturer alone is not enough: this test registers no screen, so existe is false.
        assertFalse(BloqueadorSamsung.existe(app))
    }

    @Test
    fun bloqueadorLigadoLeSecureAntesDeGlobalAntesDeSystem() {
        val r = app.contentResolver
        // ligado is null while no table holds the key. A System value of 2 counts as on, Global
        // then overrides System, and Secure overrides both.
        assertNull(BloqueadorSamsung.ligado(app))
        Settings.System.putInt(r, chave, 2)
        assertEquals(true, BloqueadorSamsung.ligado(app))
        Settings.Global.putInt(r, chave, 0)
        assertEquals(false, BloqueadorSamsung.ligado(app))
        Settings.Secure.putInt(r, chave, 1)
        assertEquals(true, BloqueadorSamsung.ligado(app))
    }

    @Test
    fun bloqueadorAbreASuaTela() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // abrir returns true even though no screen was registered in this test, and Robolectric
        // only records the started intent, which nextStartedActivity reads back.
        assertTrue(BloqueadorSamsung.abrir(activity))
        assertEquals(tela, shadowOf(activity).nextStartedActivity.action)
    }
}
