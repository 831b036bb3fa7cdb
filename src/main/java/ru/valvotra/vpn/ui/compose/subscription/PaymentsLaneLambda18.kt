package ru.valvotra.vpn.ui.compose.subscription
