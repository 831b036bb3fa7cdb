package ru.valvotra.vpn.net.road

/** Переход "не проверенная" → "проверенная" (восстановление). */
class ValidatedRise {
  private var last: Boolean? = null
  // synchronized: чтение-изменение-запись last должно быть атомарным.
  @Synchronized fun rose(validated: Boolean): Boolean {
    val prev = last
    // Stored before returning, so a repeated true after a rise returns false until a false is seen
    // again.
    last = validated
    // Первое значение (prev == null) подъёмом не считается.
    return validated && prev == false
  }
}
