/*
 * Adapts a per-server key function to index-based lookup by reading the server from items.
 */
package ru.valvotra.vpn.ui.compose.sheets

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Ключ элемента списка по индексу.
 */
internal class ServerKeyLookup(
  private val key: (ServerInfo) -> Any?,
  private val items: List<ServerInfo>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = key(items[index])
}
