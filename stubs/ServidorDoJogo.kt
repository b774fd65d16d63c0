// Stand-in for the game's server: a small server on the JDK's own HTTP server that serves a
// folder of game files for real (manifest with CRC-32, the files, the release's SHA-256 list
// signed with the project's Ed25519 release key, the APK's version and the APK) and keeps the
// error reports that reach it. It is not the real server.
package com.valbezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.valbezo.Ed25519
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.Collections
import java.util.zip.CRC32
import org.json.JSONObject

class ServidorDoJogo(private val pasta: File, private val apk: File, private val versaoApk: Long, porta: Int = 0) {

    /** Corpos dos reportes de erro que chegaram, na ordem. */
    val relatos: MutableList<String> = Collections.synchronizedList(ArrayList())

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)
    val porta: Int get() = http.address.port

    init {
        http.createContext("/client-manifest") { responder(it) { manifesto(it) } }
        http.createContext("/files/") { responder(it) { arquivo(it.requestURI.rawPath.removePrefix("/files/")).readBytes() } }
        http.createContext("/templates/jogo/assinatura.json") { responder(it) { assinatura() } }
        http.createContext("/templates/jogo/android.json") { responder(it) { versao(it) } }
        http.createContext("/apk/") { responder(it) { apk.readBytes() } }
        http.createContext("/client-error-report") {
            responder(it) {
                val relato = it.requestBody.readBytes().toString(Charsets.UTF_8)
                println("reporte de erro: $relato")
                relatos.add(relato)
                "{}".toByteArray()
            }
        }
        http.start()
    }

    fun parar() = http.stop(0)

    private fun base(troca: HttpExchange) = "http://" + troca.requestHeaders.getFirst("Host")

    /** Todos os arquivos da pasta, caminho "/a/b" -> arquivo. */
    private fun arquivos(): Map<String, File> =
        pasta.walk().filter { it.isFile }.associateBy { "/" + it.relativeTo(pasta).invariantSeparatorsPath }

    private fun manifesto(troca: HttpExchange): ByteArray {
        troca.requestBody.readBytes()
        val files = JSONObject()
        for ((caminho, f) in arquivos()) files.put(caminho, java.lang.Long.toHexString(crc(f.readBytes())))
        return JSONObject().put("url", base(troca) + "/files").put("files", files).toString().toByteArray()
    }

    private fun assinatura(): ByteArray {
        val cliente = JSONObject()
        for ((caminho, f) in arquivos()) {
            cliente.put(caminho, MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) })
        }
        val manifesto = JSONObject().put("cliente", cliente).toString().toByteArray(Charsets.US_ASCII)
        val assinador = Signature.getInstance("Ed25519")
        assinador.initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(Ed25519.hex(CHAVE_PRIVADA))))
        assinador.update(manifesto)
        val b64 = Base64.getEncoder()
        return JSONObject()
            .put("manifesto", b64.encodeToString(manifesto))
            .put("assinatura", b64.encodeToString(assinador.sign()))
            .toString().toByteArray()
    }

    private fun versao(troca: HttpExchange): ByteArray {
        val bytes = apk.readBytes()
        return JSONObject()
            .put("versionCode", versaoApk)
            .put("versionName", versaoApk.toString())
            .put("url", base(troca) + "/apk/" + apk.name)
            .put("crc", java.lang.Long.toHexString(crc(bytes)))
            .put("tamanho", bytes.size)
            .toString().toByteArray()
    }

    /** Responde 200 com o corpo, ou 404 quando ele nao pode ser feito (arquivo que nao existe). */
    private fun responder(troca: HttpExchange, corpo: () -> ByteArray) {
        try {
            val bytes = try { corpo() } catch (e: Exception) { null }
            troca.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { troca.responseBody.write(it) }
        } finally {
            troca.close()
        }
    }

    private fun arquivo(caminho: String): File {
        val f = File(pasta, URLDecoder.decode(caminho, "UTF-8"))
        require(f.canonicalPath.startsWith(pasta.canonicalPath + File.separator) && f.isFile) { "fora da pasta: $caminho" }
        return f
    }

    companion object {
        /** Chave privada Ed25519 do release (PKCS#8); a publica e Atualizador.CHAVE_PUBLICA_RELEASE. */
        private const val CHAVE_PRIVADA =
            "302e020100300506032b6570042204207faa8a7c694e8c289b35370c69747e3193c6b65eed8b7f3aec8c63ca38a71d43"

        private fun crc(bytes: ByteArray) = CRC32().apply { update(bytes) }.value

        /** pasta porta apk versionCode */
        @JvmStatic
        fun main(args: Array<String>) {
            val servidor = ServidorDoJogo(File(args[0]), File(args[2]), args[3].toLong(), args[1].toInt())
            println("servidor do jogo em http://127.0.0.1:${servidor.porta}, servindo ${args[0]}")
        }
    }
}
