package ru.valvotra.vpn.chat

import java.io.File
import java.io.FileOutputStream
import kotlin.text.Charsets

/** Текстовый слот поверх файла; запись идёт через соседний `.part` и rename. */
class FileSlot(private val file: File) : TextSlot {
    private val side = File(file.path + ".part")

    /**
     * When the main file is missing, the .part copy is read, since write can stop after deleting
     * the file but before renaming.
     */
    override fun read(): String? {
        return try {
            when {
                file.isFile -> file.readText(Charsets.UTF_8)
                side.isFile -> side.readText(Charsets.UTF_8)
                else -> null
            }
        } catch (_: Exception) {
            // A read error looks the same as an empty slot.
            null
        }
    }

    override fun write(text: String): Boolean = try {
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(side).use { stream ->
            stream.write(text.toByteArray(Charsets.UTF_8))
            stream.flush()
            // сброс на диск — иначе переименование успеет раньше записи при сбое.
            stream.fd.sync()
        }
        // Основной файл напрямую никогда не пишется, только заменяется через rename.
        if (side.renameTo(file)) {
            true
        } else {
            // Rename can fail if the target exists; after deleting it, only .part holds the text
            // until this rename succeeds.
            file.delete()
            side.renameTo(file)
        }
    } catch (_: Exception) {
        false
    }

    override fun moveAside(): Boolean = try {
        // Исходник: основной файл, а если его нет — недоделанный .part.
        val source = when {
            file.isFile -> file
            side.isFile -> side
            else -> null
        }
        val aside = File(file.path + ".bad")
        // Прежний `.bad` удаляется, чтобы rename не упал на существующем файле.
        source != null && (!aside.exists() || aside.delete()) && source.renameTo(aside)
    } catch (_: Exception) {
        false
    }

    override fun dropAside(): Boolean = try {
        val aside = File(file.path + ".bad")
        // Nothing to drop counts as success.
        !aside.exists() || aside.delete()
    } catch (_: Exception) {
        false
    }
}
