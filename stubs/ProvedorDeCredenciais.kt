// Stand-in for the device's credential provider (saved passwords, passkeys, Google accounts), a
// sign-in service that is not rebuilt here. androidx.credentials finds it through the meta-data
// of src/main/AndroidManifest.xml. It keeps what it is given in the app's SharedPreferences and
// answers from there; a Google account exists only when a test adds one.
package com.valbezo.stubs

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePasswordResponse
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.Credential
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.security.SecureRandom
import java.util.concurrent.Executor
import org.json.JSONObject

class ProvedorDeCredenciais(contexto: Context) : CredentialProvider {

    private val guardadas = guardadas(contexto)

    /**
     * This stub reports itself available on every device, and every call ignores
     * cancellationSignal.
     */
    override fun isAvailableOnDevice() = true

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        val cancelou = cancelou()
        val resposta = when {
            cancelou -> null
            request is CreatePasswordRequest -> {
                guardadas.edit().putString("senha:" + request.id, request.password).apply()
                CreatePasswordResponse()
            }
            request is CreatePublicKeyCredentialRequest -> {
                val pedido = JSONObject(request.requestJson)
                val id = base64(ByteArray(16).also { SecureRandom().nextBytes(it) })
                guardadas.edit().putString("passkey:" + pedido.getJSONObject("rp").getString("id"), id).apply()
                // The registration response holds only id, rawId, type and clientDataJSON, while a
                // WebAuthn authenticator also returns an attestationObject, so nothing here can be
                // checked cryptographically.
                CreatePublicKeyCredentialResponse(publicKey(id, "webauthn.create", pedido.getString("challenge")).toString())
            }
            else -> null
        }
        executor.execute {
            when {
                cancelou -> callback.onError(CreateCredentialCancellationException())
                resposta == null -> callback.onError(CreateCredentialUnsupportedException(request.type))
                else -> callback.onResult(resposta)
            }
        }
    }

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val cancelou = cancelou()
        val credencial = if (cancelou) null else request.credentialOptions.firstNotNullOfOrNull { credencialPara(it) }
        executor.execute {
            when {
                cancelou -> callback.onError(GetCredentialCancellationException())
                credencial == null -> callback.onError(NoCredentialException())
                else -> callback.onResult(GetCredentialResponse(credencial))
            }
        }
    }

    private fun credencialPara(opcao: Any): Credential? {
        val chaves = guardadas.all.keys
        return when (opcao) {
            is GetPasswordOption -> chaves.firstOrNull { it.startsWith("senha:") }?.let {
                PasswordCredential(it.removePrefix("senha:"), guardadas.getString(it, "")!!)
            }
            is GetPublicKeyCredentialOption -> {
                val pedido = JSONObject(opcao.requestJson)
                guardadas.getString("passkey:" + pedido.getString("rpId"), null)?.let {
                    // The login response lacks the authenticatorData and signature that a WebAuthn
                    // assertion carries.
                    PublicKeyCredential(publicKey(it, "webauthn.get", pedido.getString("challenge")).toString())
                }
            }
            is GetGoogleIdOption -> chaves.firstOrNull { it.startsWith("google:") }?.let {
                val conta = it.removePrefix("google:")
                // The token is an unsigned JWT with alg none and only aud and sub, unlike the
                // signed ID tokens Google issues.
                val token = listOf(JSONObject().put("alg", "none"), JSONObject().put("aud", opcao.serverClientId).put("sub", conta))
                    .joinToString(".", postfix = ".") { parte -> base64(parte.toString().toByteArray()) }
                val google = GoogleIdTokenCredential.Builder().setId(conta).setIdToken(token).build()
                CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, google.data)
            }
            else -> null
        }
    }

    /** Se o usuario fecha a folha neste pedido: vale uma vez, para o pedido seguinte ao da marca. */
    private fun cancelou(): Boolean =
        guardadas.getBoolean("cancelar", false).also { guardadas.edit().remove("cancelar").apply() }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onError(ClearCredentialUnsupportedException()) }

    companion object {
        private fun guardadas(contexto: Context) =
            contexto.applicationContext.getSharedPreferences("provedor-de-credenciais", Context.MODE_PRIVATE)

        private fun base64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        /** Resposta WebAuthn do autenticador: a credencial e o clientDataJSON feito do desafio do pedido. */
        private fun publicKey(id: String, tipo: String, desafio: String) = JSONObject()
            .put("id", id)
            .put("rawId", id)
            .put("type", "public-key")
            .put("response", JSONObject().put("clientDataJSON", base64(JSONObject().put("type", tipo).put("challenge", desafio).toString().toByteArray())))

        /** Uma conta Google no aparelho (so os testes a poem). */
        fun adicionarContaGoogle(contexto: Context, id: String) =
            guardadas(contexto).edit().putString("google:$id", "").apply()

        /** O proximo pedido termina como o usuario fechando a folha. */
        fun cancelarProximo(contexto: Context) = guardadas(contexto).edit().putBoolean("cancelar", true).apply()
    }
}
