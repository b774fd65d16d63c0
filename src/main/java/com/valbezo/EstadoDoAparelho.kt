package com.valbezo

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build

/**
 * Leitura só-leitura do estado do aparelho: bateria, carga e tipo de rede.
 *
 * Se algum dado não puder ser lido, vem neutro em vez de lançar.
 */
object EstadoDoAparelho {

    /**
     * Lê o estado agora e devolve "nivel,carregando,rede": nivel 0..100 (-1 se o sistema
     * não informou), carregando 1 ou 0, rede "wifi", "celular", "sem" ou "outra".
     */
    fun ler(context: Context): String {
        // -1 survives any failure or out-of-range capacity. Example result: "85,1,wifi".
        var nivel = -1
        val carregando = try {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            val capacidade = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            if (capacidade in 0..100) nivel = capacidade
            // The short-circuit keeps isCharging from running below M.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bm.isCharging
        } catch (e: Exception) {
            // If the read fails after nivel is set, nivel is kept and charging reports 0.
            false
        }

        val rede = try {
            // activeNetwork needs M; older devices always report "outra".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val caps = cm.getNetworkCapabilities(cm.activeNetwork)
                when {
                    caps == null -> "sem"
                    // Wifi is checked first, so a network with both transports reports "wifi".
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celular"
                    else -> "outra"
                }
            } else "outra"
        } catch (e: Exception) {
            "sem"   // não soube ler: assume sem rede
        }

        return "$nivel,${if (carregando) 1 else 0},$rede"
    }
}
