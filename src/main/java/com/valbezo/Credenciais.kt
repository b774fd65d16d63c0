package com.valbezo

import android.app.Activity
import android.os.CancellationSignal
import androidx.core.content.ContextCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.CredentialOption
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PasswordCredential
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Login e cadastro sem digitar a senha.
 *
 * Um só pedido com as opções juntas (GetPasswordOption, GetPublicKeyCredentialOption e
 * GetGoogleIdOption).
 *
 * Nunca derruba o login: cancelou / não tem / deu erro, vira um código na resposta.
 */
object Credenciais {

    // Códigos devolvidos na resposta.
    const val ERRO = "error"
    const val SENHA = "password"
    const val GOOGLE = "google"
    const val PASSKEY = "passkey"

    /** Passkey criada aqui; o payload de 2º é o JSON da resposta de registro. */
    const val PASSKEY_CRIADA = "passkey_created"
    const val CANCELADO = "cancel"
    const val NENHUMA = "none"

    /**
     * Every branch calls resposta exactly once with (code, payload, extra). A field that has
     * nothing to carry is an empty string.
     */
    fun pedir(
        activity: Activity,
        googleClientId: String,
        soGoogle: Boolean,
        passkeyJson: String,
        resposta: (String, String, String) -> Unit,
    ) {
        val opcoes = mutableListOf<CredentialOption>()

        // Senha salva só entra quando não é pedido só o Google.
        if (!soGoogle) opcoes.add(GetPasswordOption())

        // An empty passkeyJson leaves passkeys out of the sheet. When it is set, it is the
        // WebAuthn request JSON passed through unchanged.
        if (passkeyJson.isNotEmpty()) {
            opcoes.add(GetPublicKeyCredentialOption(passkeyJson))
        }

        if (googleClientId.isNotEmpty()) {
            opcoes.add(
                GetGoogleIdOption.Builder()
                    // false = deixa escolher qualquer conta, não só uma já autorizada.
                    .setFilterByAuthorizedAccounts(false)
                    .setServerClientId(googleClientId)
                    // false = sempre mostra a folha, em vez de entrar direto numa conta só.
                    .setAutoSelectEnabled(false)
                    .build(),
            )
        }

        // This happens only with soGoogle set, an empty passkeyJson and an empty client id. The
        // caller then gets ERRO here instead of a request with no options.
        if (opcoes.isEmpty()) {
            // Nada a oferecer.
            resposta(ERRO, "sem opcoes", "")
            return
        }

        val manager = CredentialManager.create(activity)
        val request = GetCredentialRequest(opcoes)
        val cancel = CancellationSignal()

        manager.getCredentialAsync(
            activity,
            request,
            cancel,
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

                override fun onResult(result: GetCredentialResponse) {
                    // Each recognised branch returns early. Only credentials no branch accepts
                    // reach the error at the end.
                    val credential = result.credential

                    when (credential) {
                        is PasswordCredential -> {
                            // username = o ID do login.
                            resposta(SENHA, credential.id, credential.password)
                            return
                        }

                        is PublicKeyCredential -> {
                            // WebAuthn: a resposta de autenticação vai em JSON.
                            resposta(PASSKEY, credential.authenticationResponseJson, "")
                            return
                        }

                        is CustomCredential -> {
                            // A CustomCredential of any other type falls through to the generic
                            // "credencial <type>" error.
                            if (credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
                                try {
                                    // createFrom throws on malformed data. That is reported as
                                    // ERRO with the exception message, never thrown to the caller.
                                    val google = GoogleIdTokenCredential.createFrom(credential.data)
                                    // token no 2º campo, id da conta no 3º.
                                    resposta(GOOGLE, google.idToken, google.id)
                                    return
                                } catch (e: Exception) {
                                    resposta(ERRO, "google: " + e.message, "")
                                    return
                                }
                            }
                        }
                    }

                    // Tipo que não sabemos ler.
                    resposta(ERRO, "credencial " + credential.type, "")
                }

                override fun onError(e: GetCredentialException) {
                    // A user dismissing the sheet (CANCELADO) is kept apart from having nothing
                    // saved (NENHUMA). Any other failure becomes ERRO carrying the type and
                    // message.
                    when (e) {
                        is GetCredentialCancellationException -> resposta(CANCELADO, "", "")
                        is NoCredentialException -> resposta(NENHUMA, "", "")
                        else -> resposta(ERRO, e.type + ": " + e.message, "")
                    }
                }
            },
        )
    }

    /**
     * Registra uma NOVA passkey no Android Credential Manager. O `onResult` entrega o JSON
     * da resposta de registro (CreatePublicKeyCredentialResponse.registrationResponseJson)
     * na resposta.
     */
    fun criarPasskey(
        activity: Activity,
        requestJson: String,
        resposta: (String, String, String) -> Unit,
    ) {
        val manager = CredentialManager.create(activity)
        val request = CreatePublicKeyCredentialRequest(requestJson)
        val cancel = CancellationSignal()

        manager.createCredentialAsync(
            activity,
            request,
            cancel,
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {

                override fun onResult(result: CreateCredentialResponse) {
                    when (result) {
                        is CreatePublicKeyCredentialResponse -> {
                            // The registration JSON goes out as the payload. Handling it is left
                            // to whoever receives PASSKEY_CRIADA.
                            resposta(PASSKEY_CRIADA, result.registrationResponseJson, "")
                        }
                        else -> resposta(ERRO, "passkey: resposta " + result.type, "")
                    }
                }

                override fun onError(e: CreateCredentialException) {
                    // Cancellation gets its own code here too. Every other creation failure is
                    // ERRO with a "passkey" prefix.
                    when (e) {
                        is CreateCredentialCancellationException -> resposta(CANCELADO, "", "")
                        else -> resposta(ERRO, "passkey " + e.type + ": " + e.message, "")
                    }
                }
            },
        )
    }

    /**
     * Guarda a senha no gerenciador de senhas do aparelho.
     *
     * Silencioso: salvo ou não, o resultado é ignorado.
     */
    fun salvarSenha(activity: Activity, id: String, senha: String) {
        // An empty id or password means no save request is made at all.
        if (id.isEmpty() || senha.isEmpty()) return

        val manager = CredentialManager.create(activity)
        val cancel = CancellationSignal()

        manager.createCredentialAsync(
            activity,
            CreatePasswordRequest(id, senha),
            cancel,
            ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                // Success, cancellation and errors are all discarded, so the caller never learns
                // whether the password was stored.
                override fun onResult(result: CreateCredentialResponse) = Unit
                override fun onError(e: CreateCredentialException) = Unit
            },
        )
    }
}
