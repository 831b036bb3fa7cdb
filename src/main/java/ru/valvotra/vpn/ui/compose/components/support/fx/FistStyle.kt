package ru.valvotra.vpn.ui.compose.components.support.fx

/** How the handed object is drawn. */
enum class FistStyle { CAMERA, EDGE }
