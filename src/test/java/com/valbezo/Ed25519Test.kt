/*
 * Checks Ed25519.verificar against signatures made by the JDK's own Ed25519. It accepts the
 * matching key, message and signature, also with the key round-tripped through hex. It rejects a
 * message changed by one space, a signature with one byte altered, and a key cut to 31 bytes.
 */
package com.valbezo

import java.security.KeyPairGenerator
import java.security.Signature
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class Ed25519Test {

    @Test
    fun verificaSoAAssinaturaCertaDaMensagemCerta() {
        val par = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        val publica = par.public.encoded.takeLast(32).toByteArray() // X.509: a chave crua vem no fim
        val mensagem = "{\"cliente\":{}}".toByteArray()
        val assinatura = Signature.getInstance("Ed25519").run {
            initSign(par.private)
            update(mensagem)
            sign()
        }

        assertTrue(Ed25519.verificar(publica, mensagem, assinatura))
        assertTrue(Ed25519.verificar(Ed25519.hex(publica.joinToString("") { "%02x".format(it) }), mensagem, assinatura))
        assertFalse(Ed25519.verificar(publica, "{\"cliente\":{ }}".toByteArray(), assinatura))
        assertFalse(Ed25519.verificar(publica, mensagem, assinatura.copyOf().also { it[40] = (it[40] + 1).toByte() }))
        assertFalse(Ed25519.verificar(publica.copyOf(31), mensagem, assinatura))
    }
}
