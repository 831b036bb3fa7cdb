/*
 * fileStep reports an IOException through refuse and returns false. writeOnceMore deletes the
 * file, then retries once.
 */
package ru.valvotra.vpn.service

import java.io.File
import java.io.IOException

fun fileStep(step: () -> Unit, refuse: (IOException) -> Unit): Boolean =
    try { step(); true } catch (e: IOException) { refuse(e); false }

fun writeOnceMore(file: File, write: () -> Unit) {
    try { write(); return } catch (_: IOException) { }
    file.delete()
    write()
}
