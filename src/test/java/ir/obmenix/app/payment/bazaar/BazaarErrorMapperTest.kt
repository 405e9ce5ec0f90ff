/*
 * Checks the Persian texts that BazaarErrorMapper gives the page. mapToUserMessage picks a text by
 * exception type. mapDynamicPriceError picks a text by code string. Anything unknown gets a fixed
 * fallback.
 */
package ir.obmenix.app.payment.bazaar

import ir.cafebazaar.poolakey.exception.BazaarNotSupportedException
import ir.cafebazaar.poolakey.exception.ConsumeFailedException
import ir.cafebazaar.poolakey.exception.DisconnectException
import ir.cafebazaar.poolakey.exception.IAPNotSupportedException
import ir.cafebazaar.poolakey.exception.PurchaseHijackedException
import org.junit.Assert.assertEquals
import org.junit.Test

class BazaarErrorMapperTest {
    @Test
    fun mapsEachPoolakeyExceptionAndFallsBackForOthers() {
        // Each Poolakey exception class has its own text. Any other Throwable gets the generic
        // text with its own message appended as the code, as E42 shows.
        val expected = mapOf(
            DisconnectException() to "اتصال به بازار قطع شد. لطفاً دوباره تلاش کنید.",
            IAPNotSupportedException() to "این دستگاه از پرداخت درون‌برنامه‌ای بازار پشتیبانی نمی‌کند.",
            BazaarNotSupportedException() to "اپلیکیشن بازار نصب نیست یا نسخه‌ی آن قدیمی است. لطفاً بازار را به‌روز کنید.",
            PurchaseHijackedException() to "خرید توسط منبع نامعتبر انجام شده است.",
            ConsumeFailedException() to "خرید قبلی به‌درستی مصرف نشد. با پشتیبانی تماس بگیرید.",
            IllegalStateException("E42") to "خطای ناشناخته در پرداخت بازار رخ داد. کد: E42",
        )
        expected.forEach { (error, message) -> assertEquals(message, BazaarErrorMapper.mapToUserMessage(error)) }
        // A null error still gives the generic text, with a placeholder word in place of the
        // missing code.
        assertEquals("خطای ناشناخته در پرداخت بازار رخ داد. کد: نامشخص", BazaarErrorMapper.mapToUserMessage(null))
    }

    /**
     * Codes are matched exactly, including case.
     */
    @Test
    fun mapsDynamicPriceCodesExactly() {
        assertEquals("زمان اعتبار تخفیف به پایان رسیده است. لطفاً دوباره تلاش کنید.", BazaarErrorMapper.mapDynamicPriceError("TOKEN_EXPIRED"))
        assertEquals("عدم تطابق محصول با توکن تخفیف.", BazaarErrorMapper.mapDynamicPriceError("SKU_MISMATCH"))
        assertEquals("عدم تطابق شناسه‌ی برنامه با توکن تخفیف.", BazaarErrorMapper.mapDynamicPriceError("PACKAGE_MISMATCH"))
        assertEquals("توکن تخفیف نامعتبر است.", BazaarErrorMapper.mapDynamicPriceError("INVALID_SIGNATURE"))
        // Lowercase token_expired misses the TOKEN_EXPIRED match and gets the same fallback as
        // null.
        for (code in listOf("token_expired", null)) {
            assertEquals("خطا در اعمال تخفیف. قیمت اصلی محاسبه می‌شود.", BazaarErrorMapper.mapDynamicPriceError(code))
        }
    }
}
