package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType

// MARK: - Method model (pure)
//
// The single decision point for turning a backend method identity into the face,
// bank, and name rendered consistently everywhere it's shown.

/** The two-dot card-digit separator. */
const val DIGITS_DOTS = "··"

// A lone "t" is too vague to match on its own, so it only counts when followed by a
// bank word, in Latin or Cyrillic letters.
/** `t банк` / `t-bank` / `tbank` in lowercase. */
private val TBANK_WORD = Regex("(?<!\\p{L})[tт][\\s-]?(bank|банк)(?!\\p{L})")

/**
 * The bank named by an `issuer_name`. Null when the issuer is unknown; an issuer
 * that names none of the recognized banks becomes `OTHER` with the issuer as title.
 */
fun bankFromIssuer(issuer: String?): MethodBank? {
    // When this gives null there is no bank at all, not OTHER, and savedFace then decides by
    // methodType.
    val known = known(issuer) ?: return null
    val lower = known.lowercase()
    val code = when {
        // Checks run top to bottom, so an issuer naming two banks takes the first match.
        lower.contains("sber") || lower.contains("сбер") -> BankCode.SBER
        // The lookarounds need a non-letter on both sides, so "t-bank" and "т банк" match but
        // "smartbank" and "tbanking" do not.
        lower.contains("tinkoff") || lower.contains("тинькофф") ||
            TBANK_WORD.containsMatchIn(lower) -> BankCode.TBANK
        lower.contains("vtb") || lower.contains("втб") -> BankCode.VTB
        lower.contains("alfa") || lower.contains("альфа") -> BankCode.ALFA
        else -> null
    }
    // An unrecognized issuer keeps its text as given, not lowercased, as the OTHER title.
    return code?.let { MethodBank(it, it.title) } ?: MethodBank(BankCode.OTHER, known)
}

/**
 * The bank a saved row carries: the `methodType` when it names one (`sberbank`,
 * `tinkoff_bank`), else the bank from `issuer_name`.
 */
fun bankOf(methodType: String?, issuer: String?): MethodBank? = when (methodType) {
    "sberbank" -> MethodBank(BankCode.SBER, BankCode.SBER.title)
    "tinkoff_bank" -> MethodBank(BankCode.TBANK, BankCode.TBANK.title)
    else -> bankFromIssuer(issuer)
}

/**
 * The face for a saved method: a known bank maps to its own face; without a bank,
 * `sbp` shows the SBP face and anything else none.
 */
fun savedFace(methodType: String?, bank: MethodBank?): MethodFace = when (bank?.code) {
    BankCode.SBER -> MethodFace.SBER
    BankCode.TBANK -> MethodFace.TBANK
    BankCode.VTB -> MethodFace.VTB
    BankCode.ALFA -> MethodFace.ALFA
    BankCode.OTHER -> MethodFace.OTHER
    // methodType only decides when no bank is found, so an sbp row whose issuer names Sber shows
    // the SBER face.
    null -> if (methodType == "sbp") MethodFace.SBP else MethodFace.NONE
}

/** A saved method's tile face, from its `methodType` and the bank it carries. */
fun savedFaceOf(method: PaymentMethod): MethodFace =
    savedFace(method.methodType, bankOf(method.methodType, method.issuerName))

/** The face a [NewPaymentType] choice renders. The card choice is the brand-less
 *  OURS face. */
fun newFace(type: NewPaymentType): MethodFace = when (type) {
    NewPaymentType.SBP -> MethodFace.SBP
    NewPaymentType.SBER_PAY -> MethodFace.SBER
    NewPaymentType.T_PAY -> MethodFace.TBANK
    // A new card has no issuer yet, so it gets the brand-less OURS face, never a bank face.
    NewPaymentType.CARD -> MethodFace.OURS
}

/** The proprietary mark a `methodType` names, or null when it names none (shown
 *  neutrally). */
fun markOf(methodType: String?): PayMark? = when (methodType) {
    "bank_card" -> PayMark.CARD
    "sberbank" -> PayMark.SBER_PAY
    "sbp" -> PayMark.SBP
    "tinkoff_bank" -> PayMark.T_PAY
    // Any unknown methodType carries no mark.
    else -> null
}

/** The mark a [NewPaymentType] choice shows: the same mapping as a saved method
 *  ([markOf]), falling back to our CARD mark. */
fun newMark(type: NewPaymentType): PayMark = markOf(type.apiValue) ?: PayMark.CARD

/**
 * The mark's color family on a pill of [face] ([MarkInk.WHITE] or
 * [MarkInk.NATIVE]).
 *
 * T-Pay always shows its native mark. A bank with its own tile
 * ([MethodFace.SBER]/[MethodFace.TBANK]/[MethodFace.VTB]/[MethodFace.ALFA]) takes the
 * WHITE version; every other face takes the native one.
 */
fun markInkOn(face: MethodFace, mark: PayMark): MarkInk = when {
    // Checked before the bank faces, so T-Pay stays native even on a TBANK pill that would
    // otherwise take WHITE.
    mark == PayMark.T_PAY -> MarkInk.NATIVE
    face == MethodFace.SBER || face == MethodFace.TBANK ||
        face == MethodFace.VTB || face == MethodFace.ALFA ->
        MarkInk.WHITE // bank-colored pill → WHITE version
    else -> MarkInk.NATIVE
}

/** A backend payment-method code as the user-facing name a method is shown by. A
 *  `null` or unmapped code becomes "Способ оплаты". */
fun methodTypeName(methodType: String?): String = when (methodType) {
    "bank_card" -> "Карта"
    "sberbank" -> "SberPay"
    "sbp" -> "СБП"
    "tinkoff_bank" -> "T-Pay"
    else -> "Способ оплаты"
}

/** The user-facing name of a NEW [NewPaymentType] choice: **Новая карта** for a card,
 *  else the type's own [NewPaymentType.displayTitle]. */
fun newMethodName(type: NewPaymentType): String = when (type) {
    // Only the card choice is renamed. Every other choice keeps its own displayTitle.
    NewPaymentType.CARD -> "Новая карта"
    else -> type.displayTitle
}

/** The auto-renew PRIMARY among the saved methods: the first row that is `isPrimary`
 *  or whose id is [primaryId], else null. */
fun primaryOf(methods: List<PaymentMethod>, primaryId: Int?): PaymentMethod? =
    methods.firstOrNull { it.isPrimary || (primaryId != null && it.id == primaryId) }

/**
 * The method the quick sheet shows as current: [primary] when it is among [shown];
 * otherwise the first shown method.
 */
fun defaultQuickMethod(shown: List<PaymentMethod>, primary: PaymentMethod?): PaymentMethod? =
    if (primary != null && primary in shown) primary else shown.firstOrNull()

/**
 * The saved-method display title as a single `method-type ··digits` string; SBP
 * methods show the name only.
 */
fun paymentMethodTitle(method: PaymentMethod): String {
    val base = methodTypeName(method.methodType)
    // SBP returns before the digits lookup, so it never shows digits even when the row has some.
    if (method.methodType == "sbp") return base
    // A bank_card row with digits 4242 gives "Карта ··4242". With no digits it gives just "Карта".
    val digits = methodDigits(method) ?: return base
    return "$base $DIGITS_DOTS$digits"
}
