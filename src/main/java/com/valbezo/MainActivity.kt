/*
 * Runs the game's update when the activity starts. onCreate builds an Atualizador over
 * filesDir/jogo, with a conferidos.json record and a user agent made from the package version,
 * then starts atualizar on its own thread, off the main thread. atualizar first downloads a newer
 * APK into cacheDir if the server offers one. It then fetches the manifest, asks which files are
 * pending and downloads them in rounds, each round retrying only what the last one returned. An
 * exception is logged and reported to the server, and whether the game is installed is logged
 * after either outcome.
 */
package com.valbezo

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.util.Log
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Inicio do app: numa thread de trabalho, confere a versao do APK e atualiza os arquivos do jogo
 * (manifesto -> pendentes -> baixar, com novas rodadas para o que falhou).
 */
class MainActivity : Activity() {

    /** A atualizacao em curso. */
    lateinit var atualizacao: Thread
        /**
         * Only onCreate assigns it, and reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        private set

    private val progresso = object : Atualizador.Progresso {
        override fun conferindo(feitos: Int, total: Int) {
            Log.i(TAG, "conferindo $feitos/$total")
        }

        override fun baixando(feitos: Int, total: Int, bytes: Long, bytesPorSegundo: Long) {
            Log.i(TAG, "baixando $feitos/$total, $bytes bytes, $bytesPorSegundo bytes/s")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pacote = packageManager.getPackageInfo(packageName, 0)
        val atualizador = Atualizador(
            File(filesDir, "jogo"),
            File(filesDir, "conferidos.json"),
            "valbezo/${pacote.versionName} (Android ${Build.VERSION.RELEASE})",
        ) { Log.i(TAG, it) }
        atualizacao = thread(name = "atualizacao") { atualizar(atualizador, pacote.longVersionCode, pacote.versionName.orEmpty()) }
    }

    private fun atualizar(atualizador: Atualizador, versionCode: Long, versionName: String) {
        try {
            val apk = atualizador.buscarVersaoApk()
            if (apk != null && apk.versionCode > versionCode) {
                val alvo = File(cacheDir, "valbezo-${apk.versionName}.apk")
                atualizador.baixarApk(apk, alvo) { Log.i(TAG, "APK $it%") }
                Log.i(TAG, "APK ${apk.versionName} baixado em $alvo")
            }
            val manifesto = atualizador.buscarManifesto(versionName)
            var lista = atualizador.pendentes(manifesto, progresso)
            Log.i(TAG, "${lista.size} arquivos a baixar")
            var rodada = 0
            // rodada++ compares before it increments, so rounds run with rodada at 0, 1 and 2, and
            // the check 3 < 3 ends the loop even if files remain.
            while (lista.isNotEmpty() && rodada++ < RODADAS) lista = atualizador.baixar(manifesto, lista, progresso)
            if (lista.isNotEmpty()) throw IOException("${lista.size} arquivos nao baixaram: $lista")
        } catch (e: Exception) {
            Log.e(TAG, "atualizacao falhou", e)
            atualizador.reportar("atualizacao: ${e.javaClass.simpleName}: ${e.message}", versionCode, "android ${Build.VERSION.RELEASE}")
        }
        Log.i(TAG, "jogo instalado: ${atualizador.instalado()}")
    }

    private companion object {
        const val TAG = "valbezo"
        const val RODADAS = 3
    }
}
