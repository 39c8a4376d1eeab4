/*
 * Supplies the shop and payment screens' labels in one of seven languages, chosen once from a
 * language tag. The constructor maps the tag to an index, and every label method passes its seven
 * translations to text(), which returns the one at that index. That index is the only state and
 * never changes after construction, so all labels from one instance share a language. Any
 * unrecognised tag gets English.
 */
package com.renbezo.commerce;

import java.util.Locale;

public final class RenbeZoShopStrings {

    /**
     * Always 0 to 6, because the constructor's chain only yields those values, so text() can index
     * its seven-element array without a bounds check.
     */
    private final int language;

    public RenbeZoShopStrings(String languageTag) {
        // A null tag is treated as "en". Lowercasing with Locale.ROOT keeps the result the same
        // whatever the device's default locale. The match is on the whole tag: "ZH-TW" becomes
        // "zh-tw" and gives 3, but "zh", "en-US" or "th-TH" match nothing and fall back to 0,
        // which is English.
        String locale = languageTag == null ? "en" : languageTag.toLowerCase(Locale.ROOT);
        // Index into the argument order of text(): en, th, zh-cn, zh-tw, id, vi, ko
        language = locale.equals("th") ? 1
                : (locale.equals("zh-cn") || locale.equals("cn")) ? 2
                : locale.equals("zh-tw") ? 3
                : locale.equals("id") ? 4
                : (locale.equals("vi") || locale.equals("vn")) ? 5
                : (locale.equals("ko") || locale.equals("kr")) ? 6 : 0;
    }

    /**
     * Builds a new array on each call and picks the element at the language index. Every caller
     * must pass its strings in exactly this order. Swapping two arguments still compiles but shows
     * one language's text to another language's players, with no error.
     */
    private String text(String en, String th, String cn, String tw, String id, String vi, String ko) {
        return new String[]{en, th, cn, tw, id, vi, ko}[language];
    }

    public String title() {
        return text("SHOP", "ร้านค้า", "商城", "商城", "TOKO", "CỬA HÀNG", "상점");
    }

    public String back() {
        return text("Previous page", "หน้าก่อนหน้า", "上一页", "上一頁", "Halaman sebelumnya", "Trang trước", "이전 페이지");
    }

    public String reload() {
        return text("Reload", "โหลดใหม่", "刷新", "重新整理", "Muat ulang", "Tải lại", "새로고침");
    }

    public String close() {
        return text("Return to game", "กลับเข้าเกม", "返回游戏", "返回遊戲", "Kembali ke game", "Trở lại trò chơi", "게임으로 돌아가기");
    }

    public String bank() {
        return text("Items", "รับของ", "领物品", "領物品", "Barang", "Nhận đồ", "아이템");
    }

    public String paymentTitle() {
        return text("PAYMENT", "ชำระเงิน", "支付", "付款", "PEMBAYARAN", "THANH TOÁN", "결제");
    }

    public String backToShop() {
        return text("Back to shop", "กลับร้าน", "返回商城", "返回商城", "Kembali ke toko", "Về cửa hàng", "상점으로");
    }

    public String paymentLoading() {
        return text("Opening secure checkout…", "กำลังเปิดหน้าชำระเงิน…", "正在打开支付页面…", "正在開啟付款頁面…", "Membuka pembayaran…", "Đang mở thanh toán…", "결제 페이지 여는 중…");
    }

    public String paymentHint() {
        return text("Your balance updates after confirmed payment. Scan with another device to stay in the game.", "ยอดจะเข้าหลังระบบยืนยันการชำระเงิน สแกนด้วยอีกเครื่องได้โดยไม่สลับออกจากเกม", "付款确认后余额才会更新。可用另一台设备扫码，无需离开游戏。", "付款確認後餘額才會更新。可用另一台裝置掃碼，無需離開遊戲。", "Saldo diperbarui setelah pembayaran dikonfirmasi. Pindai dengan perangkat lain agar tetap di game.", "Số dư chỉ cập nhật sau khi xác nhận thanh toán. Quét bằng thiết bị khác để ở lại trò chơi.", "결제 확인 후 잔액이 반영됩니다. 다른 기기로 스캔하면 게임을 계속 볼 수 있습니다.");
    }

    public String browserFallback() {
        return text("Open in browser", "เปิดเบราว์เซอร์", "在浏览器中打开", "在瀏覽器中開啟", "Buka di browser", "Mở trình duyệt", "브라우저에서 열기");
    }

    /**
     * AUTO is written the same in every language, unlike the rest of the sentence, so it matches
     * the badge text returned by automation().
     */
    public String browserWarning() {
        return text(
                "Opening a browser may pause AUTO while the game is in the background.",
                "การเปิดเบราว์เซอร์อาจพัก AUTO เมื่อเกมอยู่เบื้องหลัง",
                "打开浏览器后，游戏进入后台时 AUTO 可能暂停。",
                "開啟瀏覽器後，遊戲進入背景時 AUTO 可能暫停。",
                "Membuka browser dapat menjeda AUTO saat game di latar belakang.",
                "Mở trình duyệt có thể tạm dừng AUTO khi trò chơi chạy nền.",
                "브라우저를 열어 게임이 백그라운드로 가면 AUTO가 일시 정지될 수 있습니다.");
    }

    public String paymentError() {
        return text("Checkout could not load. Retry, or return to the shop to check your payment status.", "โหลดหน้าชำระเงินไม่สำเร็จ ลองใหม่ หรือกลับร้านเพื่อตรวจสถานะการชำระเงิน", "支付页面加载失败。请重试或返回商城查看支付状态。", "付款頁面載入失敗。請重試或返回商城查看付款狀態。", "Pembayaran gagal dimuat. Coba lagi atau kembali ke toko untuk memeriksa status pembayaran.", "Không tải được thanh toán. Thử lại hoặc về cửa hàng để kiểm tra trạng thái.", "결제 페이지를 불러오지 못했습니다. 다시 시도하거나 상점에서 결제 상태를 확인하세요.");
    }

    public String retry() {
        return text("Try again", "ลองใหม่", "重试", "重試", "Coba lagi", "Thử lại", "다시 시도");
    }

    public String loading() {
        return text("Opening your shop…", "กำลังเปิดร้านค้า…", "正在打开商城…", "正在開啟商城…", "Membuka toko…", "Đang mở cửa hàng…", "상점을 여는 중…");
    }

    public String connecting() {
        return text("Connecting your game account…", "กำลังเชื่อมบัญชีเกม…", "正在连接游戏账号…", "正在連接遊戲帳號…", "Menghubungkan akun game…", "Đang kết nối tài khoản…", "게임 계정 연결 중…");
    }

    public String error() {
        return text("The shop could not load. Retry, or return to the game.", "โหลดร้านค้าไม่สำเร็จ ลองใหม่ หรือกลับเข้าเกมได้", "商城加载失败，请重试或返回游戏。", "商城載入失敗，請重試或返回遊戲。", "Toko gagal dimuat. Coba lagi atau kembali ke game.", "Không tải được cửa hàng. Thử lại hoặc trở lại trò chơi.", "상점을 불러오지 못했습니다. 다시 시도하거나 게임으로 돌아가세요.");
    }

    public String reconnect() {
        return text("Reconnect your current game account to continue shopping.", "เชื่อมบัญชีเกมที่เล่นอยู่อีกครั้ง เพื่อซื้อสินค้าต่อ", "请重新连接当前游戏账号。", "請重新連接目前的遊戲帳號。", "Hubungkan kembali akun game saat ini.", "Kết nối lại tài khoản đang chơi để tiếp tục mua sắm.", "쇼핑을 계속하려면 현재 게임 계정을 다시 연결하세요.");
    }

    /**
     * LOCAL and AUTO stay untranslated in every language, so the badge prefixes look the same
     * whatever the tag.
     */
    public String browse() {
        return text("LOCAL · Browse only", "LOCAL · ดูสินค้า", "LOCAL · 仅浏览", "LOCAL · 僅瀏覽", "LOCAL · Lihat saja", "LOCAL · Chỉ xem", "LOCAL · 둘러보기");
    }

    // state: 1 running, 2 waiting for server, 3 paused, anything else off
    public String automation(int state) {
        // The checks run in order and each returns at once. Any state other than 1, 2 or 3,
        // including 0 or a negative number, falls through to the Off label. For example, state 3
        // skips the first two checks and returns "AUTO · Paused" for English.
        if (state == 1) return text("AUTO · Running", "AUTO · ทำงานอยู่", "AUTO · 运行中", "AUTO · 運行中", "AUTO · Aktif", "AUTO · Đang chạy", "AUTO · 실행 중");
        if (state == 2) return text("AUTO · Waiting for server", "AUTO · รอยืนยัน", "AUTO · 等待确认", "AUTO · 等待確認", "AUTO · Menunggu server", "AUTO · Chờ xác nhận", "AUTO · 서버 확인 중");
        if (state == 3) return text("AUTO · Paused", "AUTO · พักอยู่", "AUTO · 已暂停", "AUTO · 已暫停", "AUTO · Dijeda", "AUTO · Tạm dừng", "AUTO · 일시 정지");
        return text("AUTO · Off", "AUTO · ปิดอยู่", "AUTO · 未开启", "AUTO · 未開啟", "AUTO · Nonaktif", "AUTO · Đã tắt", "AUTO · 꺼짐");
    }
}
