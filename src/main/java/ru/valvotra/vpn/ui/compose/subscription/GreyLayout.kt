package ru.valvotra.vpn.ui.compose.subscription

/**
 * Раскладка серой зоны: [inLine] — уместились ли строки в одну линию.
 */
class GreyLayout(val inLine: Boolean, private val titles: Map<Int, String>) {
    /** Заголовок из [titles]; если его нет — собирается через [programTitle]. */
    fun title(row: UnlinkedProgram): String =
        titles[row.programId] ?: programTitle(row.appName, row.modelName, row.model)
}
