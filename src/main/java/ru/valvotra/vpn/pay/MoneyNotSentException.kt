/*
 * Wraps an I/O failure to mark that a money request was not sent.
 */
package ru.valvotra.vpn.pay

import java.io.IOException

class MoneyNotSentException(cause: IOException) : IOException("money request not sent", cause)
