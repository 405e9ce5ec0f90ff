/*
 * Turns payment failures into Persian messages for users, with no shared state. mapToUserMessage
 * chooses a message by the type of a Poolakey exception. mapDynamicPriceError chooses one by a
 * dynamic-price error code string.
 */
package ir.obmenix.app.payment.bazaar

import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException
import ir.cafebazaar.poolakey.exception.ConsumeFailedException
import ir.cafebazaar.poolakey.exception.DisconnectException
import ir.cafebazaar.poolakey.exception.IAPNotSupportedException
import ir.cafebazaar.poolakey.exception.PurchaseHijackedException

/**
 * Maps Bazaar Poolakey exceptions into Persian user-facing messages.
 */
object BazaarErrorMapper {
    fun mapToUserMessage(throwable: Throwable?): String {
        // Types are tested in order; a null or unlisted throwable gets the generic message, which
        // appends the throwable's own message or a Persian placeholder when that is null.
        return when (throwable) {
            is DisconnectException -> {
                "اتصال به بازار قطع شد. لطفاً دوباره تلاش کنید."
            }
            is IAPNotSupportedException -> {
                "این دستگاه از پرداخت درون‌برنامه‌ای بازار پشتیبانی نمی‌کند."
            }
            is BazaarNotSupportedException -> {
                "اپلیکیشن بازار نصب نیست یا نسخه‌ی آن قدیمی است. لطفاً بازار را به‌روز کنید."
            }
            is PurchaseHijackedException -> {
                "خرید توسط منبع نامعتبر انجام شده است."
            }
            is ConsumeFailedException -> {
                "خرید قبلی به‌درستی مصرف نشد. با پشتیبانی تماس بگیرید."
            }
            else -> {
                "خطای ناشناخته در پرداخت بازار رخ داد. کد: ${throwable?.message ?: "نامشخص"}"
            }
        }
    }

    /**
     * Maps dynamic price error codes into Persian user-facing messages.
     */
    fun mapDynamicPriceError(errorCode: String?): String {
        // Codes are compared by exact, case-sensitive equality; null or any other code gives a
        // message that the discount failed and the original price is used.
        return when (errorCode) {
            "TOKEN_EXPIRED" -> "زمان اعتبار تخفیف به پایان رسیده است. لطفاً دوباره تلاش کنید."
            "SKU_MISMATCH" -> "عدم تطابق محصول با توکن تخفیف."
            "PACKAGE_MISMATCH" -> "عدم تطابق شناسه‌ی برنامه با توکن تخفیف."
            "INVALID_SIGNATURE" -> "توکن تخفیف نامعتبر است."
            else -> "خطا در اعمال تخفیف. قیمت اصلی محاسبه می‌شود."
        }
    }
}
