/*
 * Adapts a per-server contentType function to index-based lookup by reading the server from items
 * at that index.
 */
package ru.valvotra.vpn.ui.compose.sheets

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Тип содержимого элемента списка по индексу.
 */
internal class ServerContentTypeLookup(
  private val contentType: (ServerInfo) -> Any?,
  private val items: List<ServerInfo>,
) : Function1<Int, Any?> {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
