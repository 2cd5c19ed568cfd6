// Stand-in: part of the stub server, the small working replacement of the app's community server (see StubServer).
package stubserver;

import java.util.Base64;

/** POST /Wisdomoflife_app_Web/picUpload[/wisdomofilefePic]: form field pic_no_str = base64 PNG → {"pictureNo":"<id>"}. */
final class PicUpload {
    private PicUpload() {
    }

    static Object upload(Req r, Db db) {
        String data = r.s("pic_no_str");
        int comma = data.indexOf("base64,");
        if (data.startsWith("data:") && comma > 0) {
            data = data.substring(comma + "base64,".length());
        }
        data = data.replaceAll("\\s", "");
        if (data.isEmpty()) {
            return Reply.of("Status", "1", "Message", "沒有圖片", "pictureNo", "");
        }
        try {
            if (Base64.getDecoder().decode(data).length == 0) {
                return Reply.of("Status", "0", "Message", "圖片格式錯誤", "pictureNo", "");
            }
        } catch (IllegalArgumentException e) {
            return Reply.of("Status", "0", "Message", "圖片格式錯誤", "pictureNo", "");
        }
        String id = db.addPicture(data);
        return Reply.of("Status", "1", "Message", "上傳成功", "pictureNo", id);
    }
}
