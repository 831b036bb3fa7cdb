package ru.valvotra.vpn;

/**
 * Declares no fields, methods or supertypes, so it contributes no bindings by itself.
 */
public final class ValvotraApp_ComponentTreeDeps {
}
