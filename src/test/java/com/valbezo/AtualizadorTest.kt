/*
 * Runs Atualizador against a local ServidorDoJogo that serves a temporary copy of stubs/jogo, so a
 * test can change server files after fetching a manifest. Each test gets a fresh server, its
 * address set in the jogo.servidor system property, plus an empty destination and a new
 * conferidos.json, and the server is stopped afterwards. The tests cover a full update, dropping a
 * file changed after the manifest, which paths usado accepts, the APK download with its CRC check,
 * and the delivery of error reports.
 */
package com.valbezo

import com.valbezo.stubs.ServidorDoJogo
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The updater against the stand-in game server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AtualizadorTest {

    @get:Rule val tmp = TemporaryFolder()

    private lateinit var jogoNoServidor: File
    private lateinit var servidor: ServidorDoJogo
    private lateinit var destino: File
    private lateinit var atualizador: Atualizador

    /**
     * Ignores progress, so the tests look only at the lists that are returned.
     */
    private val calado = object : Atualizador.Progresso {
        override fun conferindo(feitos: Int, total: Int) = Unit
        override fun baixando(feitos: Int, total: Int, bytes: Long, bytesPorSegundo: Long) = Unit
    }

    @Before
    fun iniciar() {
        jogoNoServidor = tmp.newFolder("servidor")
        File("stubs/jogo").copyRecursively(jogoNoServidor)
        // The default port 0 lets the system pick a free port, read back through porta, and the
        // server announces APK version 2.
        servidor = ServidorDoJogo(jogoNoServidor, File("stubs/valbezo.apk"), 2)
        System.setProperty("jogo.servidor", "http://127.0.0.1:${servidor.porta}")
        destino = tmp.newFolder("jogo")
        atualizador = Atualizador(destino, File(tmp.root, "conferidos.json"), "teste", ::println)
    }

    @After
    fun parar() = servidor.parar()

    @Test
    fun atualizaOJogoInteiro() {
        val manifesto = atualizador.buscarManifesto("1.0")
        val pendentes = atualizador.pendentes(manifesto, calado)
        // Paths come with a leading slash and are sorted because the order pendentes gives is not
        // asserted.
        assertEquals(listOf("/data/itens.txt", "/init.lua", "/modules/inicio.lua"), pendentes.sorted())
        assertFalse(atualizador.instalado())

        // An empty list from baixar means nothing is left to retry. Afterwards the same manifest
        // yields no pending files, since the installed files now match.
        assertEquals(emptyList<String>(), atualizador.baixar(manifesto, pendentes, calado))
        for (caminho in pendentes) {
            assertArrayEquals(File(jogoNoServidor, caminho).readBytes(), File(destino, caminho).readBytes())
        }
        assertTrue(atualizador.instalado())
        assertEquals(emptyList<String>(), atualizador.pendentes(manifesto, calado))
    }

    @Test
    fun arquivoMudadoDepoisDoManifestoNaoFica() {
        val manifesto = atualizador.buscarManifesto("1.0")
        // Changing the server copy after the manifest was fetched makes the downloaded bytes
        // disagree with the manifest's CRC.
        File(jogoNoServidor, "data/itens.txt").writeText("outro conteudo\n")

        // The path comes back for another round, and neither the file nor its .baixando temporary
        // is left behind.
        assertEquals(listOf("/data/itens.txt"), atualizador.baixar(manifesto, listOf("/data/itens.txt"), calado))
        assertFalse(File(destino, "data/itens.txt").exists())
        assertFalse(File(destino, "data/itens.txt.baixando").exists())
    }

    @Test
    fun usadoSoAceitaCaminhosDasPastasDoJogo() {
        assertTrue(atualizador.usado("/init.lua"))
        assertTrue(atualizador.usado("/modules/a/b.lua"))
        // Rejected here: empty, the root, files outside the game folders, . and .. segments,
        // doubled slashes, backslashes and colons.
        for (caminho in listOf("", "/", "/outro.txt", "/etc/data/a", "/data/../init.lua", "/data/./a",
                "/data//a", "/data/a\\b", "/data/c:a")) {
            assertFalse(caminho, atualizador.usado(caminho))
        }
    }

    @Test
    fun baixaOApkConferindoOCrcPublicado() {
        val versao = atualizador.buscarVersaoApk()!!
        val alvo = File(tmp.root, "apk/novo.apk")
        var percentual = 0
        atualizador.baixarApk(versao, alvo) { percentual = it }
        assertArrayEquals(File("stubs/valbezo.apk").readBytes(), alvo.readBytes())
        assertEquals(100, percentual)

        // Same URL but a wrong published crc: the download must throw IOException and leave
        // neither the target nor its .parte file.
        val errada = Atualizador.VersaoApk(versao.versionCode, versao.versionName, versao.url, "1234", false)
        val outro = File(tmp.root, "apk/errado.apk")
        assertThrows(IOException::class.java) { atualizador.baixarApk(errada, outro) {} }
        assertFalse(outro.exists())
        assertFalse(File(outro.path + ".parte").exists())
    }

    @Test
    fun reportarChegaAoServidor() {
        // reportar posts JSON with message, version and system fields, which the server keeps in
        // relatos in arrival order.
        atualizador.reportar("falhou ao baixar", 7, "android 15")
        val relato = JSONObject(servidor.relatos.single())
        assertEquals("falhou ao baixar", relato.getString("message"))
        assertEquals(7, relato.getLong("version"))
        assertEquals("android 15", relato.getString("system"))
    }
}
