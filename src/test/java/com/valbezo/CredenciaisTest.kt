/*
 * Exercises Credenciais end to end through androidx.credentials, answered by ProvedorDeCredenciais
 * from the app manifest. Every call answers through a three-string callback (code, data, extra)
 * that runs on the main looper, so nothing arrives until the looper is idled. The tests cover
 * saving and requesting passwords, creating a passkey and using it to log in, Google sign-in only
 * when an account exists, and a user closing the sheet.
 */
package com.valbezo

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.valbezo.stubs.ProvedorDeCredenciais
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager

/** Sign-in through Credenciais, answered by the stand-in credential provider. */
@RunWith(RobolectricTestRunner::class)
class CredenciaisTest {

    private lateinit var activity: Activity

    @Before
    fun iniciar() {
        // Um aparelho sem o servico de credenciais do sistema: a biblioteca usa o provedor do manifesto.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Faz a chamada, deixa a resposta chegar na thread principal e a devolve como (codigo, dado, extra). */
    private fun resposta(chamada: ((String, String, String) -> Unit) -> Unit): List<String> {
        var resposta: List<String>? = null
        chamada { codigo, dado, extra -> resposta = listOf(codigo, dado, extra) }
        shadowOf(Looper.getMainLooper()).idle()
        // Fails with NullPointerException if the callback had not run by the time idle returned.
        return resposta!!
    }

    private fun pedir(clientId: String = "", soGoogle: Boolean = false, passkeyJson: String = "") =
        resposta { Credenciais.pedir(activity, clientId, soGoogle, passkeyJson, it) }

    private fun criarPasskey(json: String) = resposta { Credenciais.criarPasskey(activity, json, it) }

    @Test
    fun senhaSalvaVoltaNoPedido() {
        // A save with an empty user or an empty password leaves nothing to find, so the request
        // below still answers none.
        Credenciais.salvarSenha(activity, "", "segredo")
        Credenciais.salvarSenha(activity, "jogador", "")
        // Idling lets the save's pending work run before the next request reads the provider's
        // store.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("none", "", ""), pedir())

        Credenciais.salvarSenha(activity, "jogador", "segredo")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("password", "jogador", "segredo"), pedir())
    }

    @Test
    fun passkeyCriadaEntraNoLogin() {
        val cadastro = """{"rp":{"id":"jogo.example","name":"Jogo"},"user":{"id":"dTE","name":"jogador","displayName":"Jogador"},
            "challenge":"cadastro1","pubKeyCredParams":[{"type":"public-key","alg":-7}]}"""
        val (codigo, registro, extra) = criarPasskey(cadastro)
        // Creation returns the registration JSON as data with an empty extra, and its id is what a
        // later login for the same rpId must return.
        assertEquals(listOf("passkey_created", ""), listOf(codigo, extra))
        val id = JSONObject(registro).getString("id")

        val (tipo, autenticacao, _) = pedir(passkeyJson = """{"rpId":"jogo.example","challenge":"login1"}""")
        assertEquals("passkey", tipo)
        assertEquals(id, JSONObject(autenticacao).getString("id"))
        // With soGoogle set and a passkey request for another rpId, nothing matches, so the answer
        // is none rather than an error.
        assertEquals(listOf("none", "", ""), pedir(soGoogle = true, passkeyJson = """{"rpId":"outro.example","challenge":"x"}"""))
    }

    @Test
    fun googleSoComContaENuncaSenhaComSoGoogle() {
        Credenciais.salvarSenha(activity, "jogador", "segredo")
        shadowOf(Looper.getMainLooper()).idle()
        // A saved password is never offered while soGoogle is set, and with no Google account the
        // answer is none.
        assertEquals(listOf("none", "", ""), pedir(clientId = "cliente.apps", soGoogle = true))

        ProvedorDeCredenciais.adicionarContaGoogle(activity, "conta@exemplo")
        // For Google, data holds the ID token and extra the account id.
        val (codigo, token, conta) = pedir(clientId = "cliente.apps", soGoogle = true)
        assertEquals(listOf("google", "conta@exemplo"), listOf(codigo, conta))
        assertTrue(token.isNotEmpty())
    }

    @Test
    fun usuarioFechandoAFolhaEPedidoSemOpcoes() {
        // Each cancelarProximo covers one request only, so it is set again before the passkey
        // call.
        ProvedorDeCredenciais.cancelarProximo(activity)
        assertEquals(listOf("cancel", "", ""), pedir())
        ProvedorDeCredenciais.cancelarProximo(activity)
        assertEquals(listOf("cancel", "", ""), criarPasskey("""{"rp":{"id":"jogo.example"},"user":{"id":"dTE","name":"j","displayName":"J"},"challenge":"c"}"""))
        // soGoogle with no clientId and no passkey JSON leaves the request without options,
        // reported as error with reason "sem opcoes".
        assertEquals(listOf("error", "sem opcoes", ""), pedir(soGoogle = true))
    }
}
