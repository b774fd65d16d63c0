/*
 * Plays short haptic feedback chosen by a type constant and a 0..1 intensity, swallowing every
 * failure. The first tocar resolves the vibrator and primitive support through iniciar, and the
 * cached vibrador, primitivas and iniciado then serve every later call, so later Context arguments
 * are ignored. Each call takes the richest path the API level and hardware allow: composed
 * primitives, then predefined effects, then amplitude pulses, otherwise silence.
 */
package com.valbezo

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.annotation.RequiresApi

/**
 * Haptico do app: UM primitivo que qualquer tela chama.
 *
 * Falha muda: aparelho sem motor ou vibrador ocupado engole a excecao e segue.
 */
object Haptica {

    /**
     * Any other tipo value falls into the else branches: a 0.6 tick, amplitude 80 or EFFECT_TICK.
     */
    const val LEVE = 0     // tick leve
    const val CLIQUE = 1   // clique
    const val FORTE = 2    // clique forte
    const val ERRO = 3     // dois ticks curtos
    const val PRONTO = 4   // tick medio

    private var vibrador: Vibrator? = null
    private var primitivas = false
    private var iniciado = false

    // Resolve o vibrador e as capacidades uma vez.
    private fun iniciar(context: Context) {
        // Set before resolving, so a failed lookup is never retried.
        iniciado = true
        vibrador = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        } catch (e: Exception) {
            null
        }
        vibrador?.let { v ->
            if (!v.hasVibrator()) {
                // With no motor, vibrador stays null and every tocar returns early.
                vibrador = null
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Below R this stays false, so the composition path is never taken there.
                primitivas = v.areAllPrimitivesSupported(
                    VibrationEffect.Composition.PRIMITIVE_TICK,
                    VibrationEffect.Composition.PRIMITIVE_CLICK,
                )
            }
        }
    }

    /**
     * Toca um tipo de haptico com escala 0..1. Escala <= 0 nao toca.
     */
    fun tocar(context: Context, tipo: Int, escala: Float) {
        if (!iniciado) iniciar(context)
        val v = vibrador ?: return
        // Clamping maps 1.5 to 1 and -0.2 to 0, and the check below then returns without
        // vibrating.
        val s = escala.coerceIn(0f, 1f)
        if (s <= 0f) return
        try {
            when {
                // Branches run from richest to simplest, so the first one that matches wins.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && primitivas ->
                    v.vibrate(composicao(tipo, s))
                // Predefined effects ignore s, so on this path escala only decides whether
                // anything plays.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                    v.vibrate(VibrationEffect.createPredefined(predefinido(tipo)))
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && v.hasAmplitudeControl() ->
                    pulsoCurto(v, tipo, s)
                else -> Unit // motor simples sem amplitude: nada melhor que nao vibrar
            }
        } catch (e: Exception) {
            // motor ocupado ou nao suportado: segue muda
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun composicao(tipo: Int, s: Float): VibrationEffect {
        val c = VibrationEffect.startComposition()
        when (tipo) {
            LEVE -> c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.4f * s)
            CLIQUE -> c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 0.55f * s)
            FORTE -> c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_CLICK, 1.0f * s)
            ERRO -> {
                // dois TICKs, o segundo 70 ms depois
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.8f * s)
                // The third argument is the delay in milliseconds after the previous primitive.
                c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.8f * s, 70)
            }
            else -> c.addPrimitive(VibrationEffect.Composition.PRIMITIVE_TICK, 0.6f * s)
        }
        return c.compose()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun pulsoCurto(v: Vibrator, tipo: Int, s: Float) {
        // CLIQUE at s=0.5 gives 150*0.5=75, and LEVE at s=0.01 gives 0.8, which truncates to 0 and
        // is raised to 1.
        val amp = (when (tipo) {
            CLIQUE -> 150
            FORTE -> 255
            ERRO -> 150
            else -> 80
        } * s).toInt().coerceIn(1, 255)
        if (tipo == ERRO) {
            // Timings alternate off and on: 0 ms wait, 12 ms on, 60 ms off, 12 ms on. The -1 means
            // no repeat.
            v.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 12, 60, 12), intArrayOf(0, amp, 0, amp), -1))
        } else {
            v.vibrate(VibrationEffect.createOneShot(if (tipo == FORTE) 20L else 12L, amp))
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun predefinido(tipo: Int): Int = when (tipo) {
        LEVE -> VibrationEffect.EFFECT_TICK
        CLIQUE -> VibrationEffect.EFFECT_CLICK
        FORTE -> VibrationEffect.EFFECT_HEAVY_CLICK
        ERRO -> VibrationEffect.EFFECT_DOUBLE_CLICK
        else -> VibrationEffect.EFFECT_TICK
    }
}
