package ru.valvotra.vpn.ui.compose.components

/**
 * Визуальное состояние кнопки питания.
 */
enum class PowerFace {
    OFF,          // выключено
    CONNECTING,   // подключение
    /**
     * Also used while connected and traffic is switching; the ring then stays lit.
     */
    SWITCHING,    // переподключение
    STOPPING,     // отключение
    ON,           // подключено
}
