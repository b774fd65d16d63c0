package com.valbezo

import android.util.Base64

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.CRC32

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Motor de atualizacao do cliente.
 *
 * Fluxo:
 *   1. buscarManifesto  -> servidor diz quais arquivos sao do jogo + CRC de cada um
 *   2. pendentes        -> compara com o que ja esta em disco, usando cache de conferencia
 *   3. baixar           -> baixa em paralelo, grava em .baixando, troca so quando CRC e assinatura conferem
 */
class Atualizador(
    private val destino: File,      // pasta onde o jogo mora
    private val cacheArquivo: File, // mapa caminho -> (tamanho, data modificada, crc ja conferido)
    private val userAgent: String,
    private val log: (String) -> Unit,
) {

    class Manifesto(
        val base: String,
        val arquivos: Map<String, String>, // caminho -> crc em hex
    )

    class VersaoApk(
        val versionCode: Long,
        val versionName: String,
        val url: String,
        val crc: String,          // crc do apk publicado: valida o download
        val obrigatorio: Boolean,
        val tamanho: Long = 0,    // tamanho publicado do apk
    )

    /** Progresso para a UI: callbacks podem vir de threads de trabalho. */
    interface Progresso {
        fun conferindo(feitos: Int, total: Int)
        fun baixando(feitos: Int, total: Int, bytes: Long, bytesPorSegundo: Long)
    }

    /** Pastas do cliente aceitas do manifesto. */
    private val prefixos = listOf("/data/", "/modules/", "/mods/", "/mobile/", "/minimap/")

    /** Raiz em disco, canonica e com barra no fim: para conferir que arquivo segue dentro. */
    private val raizCanonica: String by lazy { destino.canonicalPath + File.separator }

    fun instalado(): Boolean = File(destino, "init.lua").isFile

    /**
     * Arquivo seguro de usar: caminho do manifesto, separado por barra, comecando em barra,
     * SEM segmento vazio, ponto ou dois pontos, e sem dois-pontos, barra invertida nem
     * caractere de controle.
     */
    private fun caminhoSeguro(caminho: String): Boolean {
        if (!caminho.startsWith("/") || caminho.length < 2) return false
        if (caminho.any { it == '\\' || it == ':' || it < ' ' }) return false
        return caminho.substring(1).split('/').all { it.isNotEmpty() && it != "." && it != ".." }
    }

    /** Pastas do jogo + os arquivos soltos da raiz. */
    fun usado(caminho: String): Boolean {
        if (!caminhoSeguro(caminho)) return false
        if (caminho == "/init.lua" || caminho == "/cacert.pem") return true
        return prefixos.any { caminho.startsWith(it) }
    }

    /** Hashes SHA-256 do release, assinados a parte; carregados antes de baixar qualquer arquivo. */
    @Volatile private var assinados: Map<String, String>? = null

    fun carregarAssinatura(): Map<String, String>? = try {
        val conexao = abrir(URL("$ASSINATURA_URL?t=${System.currentTimeMillis() / 1000}"))
        val corpo = try {
            if (conexao.responseCode != 200) throw IOException("HTTP ${conexao.responseCode}")
            conexao.inputStream.readBytes()
        } finally {
            conexao.disconnect()
        }
        val prova = JSONObject(String(corpo, Charsets.US_ASCII))
        val manifestoAssinado = Base64.decode(prova.getString("manifesto"), Base64.DEFAULT)
        val assinatura = Base64.decode(prova.getString("assinatura"), Base64.DEFAULT)
        if (!Ed25519.verificar(Ed25519.hex(CHAVE_PUBLICA_RELEASE), manifestoAssinado, assinatura)) {
            // Sem prova valida, nenhum hash daqui entra no app.
            log("assinatura do release INVALIDA (${corpo.size} bytes)")
            reportar("assinatura do release invalida (${corpo.size} bytes)", 0L, "android")
            null
        } else {
            val cliente = JSONObject(String(manifestoAssinado, Charsets.US_ASCII)).getJSONObject("cliente")
            val mapa = HashMap<String, String>(cliente.length())
            val chaves = cliente.keys()
            while (chaves.hasNext()) {
                val caminho = chaves.next()
                mapa[caminho] = cliente.getString(caminho).lowercase(Locale.ROOT)
            }
            mapa
        }
    } catch (e: Exception) {
        log("assinatura do release indisponivel: ${e.javaClass.simpleName}: ${e.message}")
        null
    }

    /** Confere o SHA-256 do arquivo com a lista assinada do release. */
    private fun confereAssinatura(caminho: String, sha256: String): Boolean {
        if (assinados?.get(caminho) == sha256) return true
        synchronized(this) {
            if (assinados?.get(caminho) == sha256) return true
            // Recarrega a assinatura e confere de novo.
            assinados = carregarAssinatura() ?: assinados
            return assinados?.get(caminho) == sha256
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun buscarManifesto(versao: String): Manifesto {
        val corpo = JSONObject()
            .put("version", "android")
            .put("build", versao)
            .put("os", "android")
            .put("platform", "android")
            .toString()
        val conexao = abrir(URL(MANIFESTO_URL))
        try {
            conexao.requestMethod = "POST"
            conexao.doOutput = true
            conexao.setRequestProperty("Content-Type", "application/json")
            conexao.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
            if (conexao.responseCode != 200) throw IOException("manifesto: HTTP ${conexao.responseCode}")
            val json = JSONObject(conexao.inputStream.bufferedReader().use { it.readText() })
            if (json.has("error")) throw IOException("manifesto: ${json.optString("error")}")
            val base = json.getString("url").trimEnd('/')
            val files = json.getJSONObject("files")
            val mapa = HashMap<String, String>(files.length())
            val chaves = files.keys()
            while (chaves.hasNext()) {
                val caminho = chaves.next()
                if (usado(caminho)) mapa[caminho] = files.getString(caminho)
            }
            if (mapa.isEmpty()) throw IOException("manifesto sem arquivos do jogo")
            return Manifesto(base, mapa)
        } finally {
            conexao.disconnect()
        }
    }

    // ---- cache de conferencia ------------------------------------------------------------
    // Recalcular CRC de milhares de arquivos toda abertura demora. Guardamos
    // (tamanho, data modificada, crc). Se nada disso mudou, pula.

    private class Entrada(val tamanho: Long, val mtime: Long, val crc: String)

    private fun lerCache(): MutableMap<String, Entrada> {
        val mapa = HashMap<String, Entrada>()
        try {
            if (!cacheArquivo.isFile) return mapa
            val json = JSONObject(cacheArquivo.readText(Charsets.UTF_8))
            val chaves = json.keys()
            while (chaves.hasNext()) {
                val caminho = chaves.next()
                val v = json.getJSONArray(caminho)
                mapa[caminho] = Entrada(v.getLong(0), v.getLong(1), v.getString(2))
            }
        } catch (e: Exception) {
            log("cache de conferencia ilegivel, refazendo: ${e.message}")
            mapa.clear()
        }
        return mapa
    }

    private fun gravarCache(cache: Map<String, Entrada>) {
        try {
            val json = JSONObject()
            for ((caminho, e) in cache) json.put(caminho, JSONArray().put(e.tamanho).put(e.mtime).put(e.crc))
            val tmp = File(cacheArquivo.path + ".tmp")
            tmp.writeText(json.toString(), Charsets.UTF_8)
            if (!tmp.renameTo(cacheArquivo)) { cacheArquivo.delete(); tmp.renameTo(cacheArquivo) }
        } catch (e: Exception) {
            log("nao gravou o cache de conferencia: ${e.message}") // nao e grave
        }
    }

    /** Arquivos que faltam ou cujo conteudo nao e o publicado. */
    fun pendentes(manifesto: Manifesto, progresso: Progresso): List<String> {
        val cache = lerCache() // copia: o cache de verdade so e regravado quando tudo termina
        val fora = ArrayList<String>()
        var feitos = 0
        val total = manifesto.arquivos.size
        for ((caminho, crcEsperado) in manifesto.arquivos) {
            val f = arquivoDe(caminho)
            if (!f.isFile) {
                fora.add(caminho)
            } else {
                val conhecido = cache[caminho]
                val crc = if (conhecido != null && conhecido.tamanho == f.length() && conhecido.mtime == f.lastModified()) {
                    conhecido.crc
                } else {
                    crcDe(f).also { cache[caminho] = Entrada(f.length(), f.lastModified(), it) }
                }
                if (crc != crcEsperado) fora.add(caminho)
            }
            if (++feitos % 250 == 0) progresso.conferindo(feitos, total)
        }
        progresso.conferindo(total, total)
        gravarCache(cache)
        return fora
    }

    /** Baixa os pendentes. Retorna os que falharam (para nova rodada); vazio = tudo certo. */
    fun baixar(manifesto: Manifesto, lista: List<String>, progresso: Progresso): List<String> {
        if (lista.isEmpty()) return emptyList()
        assinados = carregarAssinatura()
        if (assinados == null) {
            // Sem assinatura valida, nenhum arquivo e baixado.
            log("sem assinatura valida do release: nenhum arquivo baixado")
            return ArrayList(lista)
        }
        val pool = Executors.newFixedThreadPool(TRABALHADORES)
        val feitos = AtomicInteger()
        val bytes = AtomicLong()
        val falhas = Collections.synchronizedList(ArrayList<String>())
        val registros = ConcurrentHashMap<String, Entrada>() // pro cache, bate com o arquivo de verdade
        val inicio = System.currentTimeMillis()

        for (caminho in lista) pool.execute {
            try {
                registros[caminho] = baixarUm(manifesto.base, caminho, manifesto.arquivos.getValue(caminho), bytes)
            } catch (e: Exception) {
                falhas.add(caminho)
                log("falha ao baixar $caminho: ${e.javaClass.simpleName}: ${e.message}")
            }
            val n = feitos.incrementAndGet()
            val decorrido = ((System.currentTimeMillis() - inicio) / 1000.0).coerceAtLeast(0.5)
            progresso.baixando(n, lista.size, bytes.get(), (bytes.get() / decorrido).toLong())
        }
        pool.shutdown()
        pool.awaitTermination(6, TimeUnit.HOURS)

        // Atualiza o cache so com os arquivos baixados e conferidos.
        if (registros.isNotEmpty()) {
            val cache = lerCache()
            for ((caminho, e) in registros) cache[caminho] = e
            gravarCache(cache)
        }
        return ArrayList(falhas)
    }

    @Throws(InterruptedException::class, MalformedURLException::class)
    private fun baixarUm(base: String, caminho: String, crcEsperado: String, bytes: AtomicLong): Entrada {
        // codifica cada pedaco: espaco vira %20 (nao "+")
        val url = URL(base + codificar(caminho) + "?crc=" + crcEsperado)
        val dest = arquivoDe(caminho)
        val tmp = File(dest.path + ".baixando")
        var erro: Exception? = null
        repeat(TENTATIVAS) { tentativa ->
            var bytesNestaTentativa = 0L
            try {
                dest.parentFile?.mkdirs()
                val conexao = abrir(url)
                var assumidoPelaValidacao = false
                try {
                    if (conexao.responseCode != 200) throw IOException("HTTP ${conexao.responseCode}")
                    val crc = CRC32()
                    val sha = MessageDigest.getInstance("SHA-256")
                    conexao.inputStream.use { entrada ->
                        FileOutputStream(tmp).use { saida ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                val n = entrada.read(buffer)
                                if (n < 0) break
                                saida.write(buffer, 0, n)
                                crc.update(buffer, 0, n)
                                sha.update(buffer, 0, n)
                                bytesNestaTentativa += n
                                bytes.addAndGet(n.toLong())
                            }
                        }
                    }
                    assumidoPelaValidacao = true
                    // O hash assinado e conferido antes de o arquivo ganhar o nome final.
                    val crcRecebido = java.lang.Long.toHexString(crc.value)
                    if (crcRecebido != crcEsperado) throw IOException("$crcRecebido, manifesto $crcEsperado")
                    val sha256 = sha.digest().joinToString("") { "%02x".format(it) }
                    if (!confereAssinatura(caminho, sha256)) {
                        throw IOException("nao confere com a assinatura do release")
                    }
                    // rename sobre arquivo existente nao e garantido: apaga antes de trocar.
                    if (dest.exists() && !dest.delete()) throw IOException("nao apagou o arquivo antigo")
                    if (!tmp.renameTo(dest)) throw IOException("nao trocou o arquivo")
                    return Entrada(dest.length(), dest.lastModified(), crcEsperado)
                } finally {
                    if (!assumidoPelaValidacao) conexao.disconnect()
                }
            } catch (e: Exception) {
                erro = e
                bytes.addAndGet(-bytesNestaTentativa) // tentativa caiu: nao pode virar progresso fantasma
                tmp.delete()
                if (tentativa < TENTATIVAS - 1) Thread.sleep(700L * (tentativa + 1))
            }
        }
        throw erro ?: IOException("falha desconhecida")
    }

    // ---- atualizacao do apk -------------------------------------------------------------

    fun buscarVersaoApk(): VersaoApk? = try {
        val conexao = abrir(URL(VERSAO_APK_URL))
        try {
            if (conexao.responseCode != 200) null else {
                val json = JSONObject(conexao.inputStream.bufferedReader().use { it.readText() })
                VersaoApk(
                    versionCode = json.getLong("versionCode"),
                    versionName = json.optString("versionName", json.getLong("versionCode").toString()),
                    url = json.getString("url"),
                    crc = json.optString("crc", ""),
                    obrigatorio = json.optBoolean("obrigatorio", false),
                    tamanho = json.optLong("tamanho", 0),
                )
            }
        } finally {
            conexao.disconnect()
        }
    } catch (e: Exception) {
        log("versao do APK indisponivel: ${e.javaClass.simpleName}: ${e.message}")
        null
    }

    /** Baixa o APK num arquivo temporario e confere o crc publicado. */
    @Throws(IOException::class)
    fun baixarApk(versao: VersaoApk, alvo: File, progresso: (percentual: Int) -> Unit) {
        alvo.parentFile?.mkdirs()
        val tmp = File(alvo.path + ".parte")
        val conexao = abrir(URL(versao.url))
        try {
            if (conexao.responseCode != 200) throw IOException("APK: HTTP ${conexao.responseCode}")
            val total = conexao.contentLengthLong
            val crc = CRC32()
            var baixados = 0L
            conexao.inputStream.use { entrada ->
                FileOutputStream(tmp).use { saida ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = entrada.read(buffer)
                        if (n < 0) break
                        saida.write(buffer, 0, n)
                        crc.update(buffer, 0, n)
                        baixados += n
                        if (total > 0) progresso((baixados * 100 / total).toInt())
                    }
                }
            }
            if (versao.crc.isNotEmpty() && !mesmoCrc(crc.value, versao.crc)) {
                throw IOException("APK com crc diferente do publicado")
            }
            if (!tmp.renameTo(alvo)) tmp.copyTo(alvo, overwrite = true)
        } finally {
            tmp.delete()
            conexao.disconnect()
        }
    }

    private fun mesmoCrc(valor: Long, publicado: String): Boolean {
        val esperado = publicado.trim().toLongOrNull(16) ?: return false
        return esperado == valor
    }

    /** Reporte de erro ao servidor. Falhas de rede sao ignoradas. */
    fun reportar(mensagem: String, versao: Long, sistema: String) {
        try {
            val corpo = JSONObject()
                .put("message", mensagem.take(1900))
                .put("level", "android")
                .put("version", versao)
                .put("player", "")
                .put("system", sistema.take(60))
                .toString()
            val conexao = abrir(URL("$servidor/client-error-report"))
            try {
                conexao.requestMethod = "POST"
                conexao.doOutput = true
                conexao.connectTimeout = 8000
                conexao.readTimeout = 8000
                conexao.setRequestProperty("Content-Type", "application/json")
                conexao.outputStream.use { it.write(corpo.toByteArray(Charsets.UTF_8)) }
                conexao.responseCode // precisa ler a resposta pra completar
            } finally {
                conexao.disconnect()
            }
        } catch (e: Exception) {
            // Falha de reporte nunca pode derrubar a tela que ja esta com problema.
        }
    }

    @Throws(IOException::class)
    private fun abrir(url: URL): HttpURLConnection = (url.openConnection() as HttpURLConnection).apply {
        connectTimeout = TIMEOUT_MS
        readTimeout = TIMEOUT_MS
        instanceFollowRedirects = true
        setRequestProperty("User-Agent", userAgent)
    }

    private fun arquivoDe(caminho: String): File {
        // Recusa caminhos que escapem da pasta do jogo.
        if (!caminhoSeguro(caminho)) throw IOException("caminho recusado: $caminho")
        val f = File(destino, caminho.removePrefix("/"))
        if (!f.canonicalPath.startsWith(raizCanonica)) throw IOException("caminho fora da pasta do jogo: $caminho")
        return f
    }

    private fun codificar(caminho: String): String =
        caminho.split("/").joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    private fun crcDe(arquivo: File): String {
        val crc = CRC32()
        FileInputStream(arquivo).use { entrada ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = entrada.read(buffer)
                if (n < 0) break
                crc.update(buffer, 0, n)
            }
        }
        return java.lang.Long.toHexString(crc.value)
    }

    companion object {
        /** Servidor do jogo; a propriedade jogo.servidor aponta outro (um servidor local, os testes). */
        private val servidor get() = System.getProperty("jogo.servidor", "https://jogo.example")

        val ASSINATURA_URL get() = "$servidor/templates/jogo/assinatura.json"

        const val CHAVE_PUBLICA_RELEASE = "5d7ee641c10492d75d95d6ae769914e44f73db8e4a8f3ed16ebe445b5a2aaa9e"

        val MANIFESTO_URL get() = "$servidor/client-manifest"

        val VERSAO_APK_URL get() = "$servidor/templates/jogo/android.json"
        private const val TRABALHADORES = 16
        private const val TENTATIVAS = 3
        private const val TIMEOUT_MS = 30_000

        init {
            // Uma conexao mantida por trabalhador, para os downloads paralelos nao esperarem na fila.
            System.setProperty("http.maxConnections", TRABALHADORES.toString())
        }
    }
}
