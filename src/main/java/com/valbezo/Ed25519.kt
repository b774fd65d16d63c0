package com.valbezo

import java.math.BigInteger
import java.security.MessageDigest

/**
 * Verificacao de assinatura Ed25519 em BigInteger puro, sem dependencia externa.
 *
 * Esta classe so VERIFICA: confere o ponto R, o ponto publico A, a igualdade
 * s*B =? R + h*A e o range de s. Entradas invalidas -> falso.
 */
object Ed25519 {

    // Edwards curve E: -x^2 + y^2 = 1 + d*x^2*y^2, sobre GF(P).
    private val P: BigInteger = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19))
    /**
     * Order of the base subgroup. verificar rejects any s >= L, so each signature has exactly one
     * accepted s.
     */
    private val L: BigInteger = BigInteger.ONE.shiftLeft(252)
        .add(BigInteger("27742317777372353535851937790883648493"))   // ordem do subgrupo base
    private val D: BigInteger = BigInteger.valueOf(-121665).multiply(inv(BigInteger.valueOf(121666))).mod(P)
    /**
     * I = 2^((P-1)/4) mod P, a square root of -1. recoverX uses it when the first root candidate
     * squares to -x2.
     */
    private val I: BigInteger = BigInteger.valueOf(2).modPow(P.subtract(BigInteger.ONE).shiftRight(2), P)

    // Ponto base B em coordenadas estendidas (X, Y, Z, T) com x=X/Z, y=Y/Z, T=X*Y/Z.
    private val GY: BigInteger = BigInteger.valueOf(4).multiply(inv(BigInteger.valueOf(5))).mod(P)
    /**
     * Sign 0 selects the even x for the base point.
     */
    private val G: Array<BigInteger> = run {
        val x = recoverX(GY, 0)!!
        val z = BigInteger.ONE
        val t = x.multiply(GY).mod(P)
        arrayOf(x, GY, z, t)
    }

    private fun inv(x: BigInteger): BigInteger = x.modPow(P.subtract(BigInteger.valueOf(2)), P)

    /** Reconstroi x a partir de y e do bit de sinal. null se invalido. */
    private fun recoverX(y: BigInteger, sinal: Int): BigInteger? {
        if (y >= P) return null
        // x^2 = (y^2 - 1) / (d*y^2 + 1), taken from the curve equation.
        val x2 = y.multiply(y).subtract(BigInteger.ONE).multiply(inv(D.multiply(y).multiply(y).add(BigInteger.ONE))).mod(P)
        if (x2.signum() == 0) {
            if (sinal != 0) return null
            return BigInteger.ZERO
        }
        // P is 5 mod 8, so x2^((P+3)/8) squares to either x2 or -x2.
        var x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P)
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) x = x.multiply(I).mod(P)
        // Neither root fits, so y is not on the curve.
        if (x.multiply(x).subtract(x2).mod(P).signum() != 0) return null
        // The sign bit is the parity of x. Here x is nonzero, so P - x stays in 1..P-1 and flips
        // the parity.
        if ((if (x.testBit(0)) 1 else 0) != sinal) x = P.subtract(x)
        return x
    }

    // Soma de dois pontos em coordenadas estendidas.
    private fun soma(a: Array<BigInteger>, b: Array<BigInteger>): Array<BigInteger> {
        // These are the extended-coordinate addition formulas with the 2d constant. Intermediates
        // may go negative; mod(P) brings them back to 0..P-1.
        val aArg = a[1].subtract(a[0]).multiply(b[1].subtract(b[0])).mod(P)
        val bArg = a[1].add(a[0]).multiply(b[1].add(b[0])).mod(P)
        val c = BigInteger.valueOf(2).multiply(a[3]).multiply(b[3]).multiply(D).mod(P)
        val dd = BigInteger.valueOf(2).multiply(a[2]).multiply(b[2]).mod(P)
        val e = bArg.subtract(aArg)
        val f = dd.subtract(c)
        val g = dd.add(c)
        val h = bArg.add(aArg)
        return arrayOf(e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P))
    }

    /** Multiplicacao escalar k*P por duplicar-e-somar. */
    private fun mult(k0: BigInteger, ponto0: Array<BigInteger>): Array<BigInteger> {
        var k = k0
        var ponto = ponto0
        // k = 0 skips the loop and returns this identity point.
        var q = arrayOf(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO) // identidade
        while (k.signum() > 0) {
            if (k.testBit(0)) q = soma(q, ponto)
            ponto = soma(ponto, ponto)
            k = k.shiftRight(1)
        }
        return q
    }

    // Bytes em ordem pura pra BigInteger (sem o deslocamento do sinal Java); Ed25519 e little-endian.
    private fun littleEndian(bytes: ByteArray): BigInteger = BigInteger(1, bytes.reversedArray())

    /** Decodifica 32 bytes (y little-endian + bit de sinal no topo) num ponto. null se invalido. */
    private fun ponto(b32: ByteArray): Array<BigInteger>? {
        if (b32.size != 32) return null
        val yLe = littleEndian(b32)
        val sinal = if (yLe.testBit(255)) 1 else 0
        // Bit 255 is the top bit of the last byte. A y >= P left after clearing it is rejected in
        // recoverX.
        val y = yLe.clearBit(255)
        val x = recoverX(y, sinal) ?: return null
        val z = BigInteger.ONE
        val t = x.multiply(y).mod(P)
        return arrayOf(x, y, z, t)
    }

    /**
     * Verifica assinatura Ed25519 pura. [publica] 32 bytes, [assinatura] 64 bytes (R||S).
     * Confere sB == R + h*A  (h = SHA-512(R||A||mensagem) mod L). true = autentica.
     */
    fun verificar(publica: ByteArray, mensagem: ByteArray, assinatura: ByteArray): Boolean {
        if (publica.size != 32 || assinatura.size != 64) return false
        val a = ponto(publica) ?: return false
        val r = ponto(assinatura.copyOfRange(0, 32)) ?: return false
        val s = littleEndian(assinatura.copyOfRange(32, 64))
        if (s >= L) return false  // s fora do range canonico

        val sha = MessageDigest.getInstance("SHA-512")
        // h hashes the received R bytes, not a re-encoding. The order R, A, message is fixed by
        // the equation.
        sha.update(assinatura, 0, 32)        // R
        sha.update(publica)                  // A
        sha.update(mensagem)                 // mensagem
        val h = littleEndian(sha.digest()).mod(L)

        val esquerda = mult(s, G)                            // sB
        val direita = soma(r, mult(h, a))                    // R + h*A
        // Comparacao em projetivo: X1*Z2 == X2*Z1 e Y1*Z2 == Y2*Z1.
        // Comparing cross-products avoids inverting Z; both Z values stay nonzero.
        val ok1 = esquerda[0].multiply(direita[2]).subtract(direita[0].multiply(esquerda[2])).mod(P).signum() == 0
        val ok2 = esquerda[1].multiply(direita[2]).subtract(direita[1].multiply(esquerda[2])).mod(P).signum() == 0
        return ok1 && ok2
    }

    /** Converte string hexadecimal em bytes. */
    fun hex(texto: String): ByteArray =
        ByteArray(texto.length / 2) { texto.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
