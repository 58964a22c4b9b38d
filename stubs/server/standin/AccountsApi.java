package standin;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import static standin.StandInServer.error;
import static standin.StandInServer.success;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's accounts screens.
 * <p>
 * users {id, phoneNo, password, name, job, status, cityId, cityName, headImage, businessCardImg, idCardImg};
 * smsCodes {phoneNo, code, used} (the last code texted to a number; "verified" once a reset may use it);
 * versions {versionCode, versionName, notes, url}.
 * getVerify makes the six-digit code and texts it: the SMS gateway stand-in keeps every text in server.sms and
 * refuses a sixth to one number.
 */
class AccountsApi {
    static final String[] USER_FIELDS = {"id", "phoneNo", "name", "job", "status", "cityId", "cityName", "headImage", "businessCardImg", "idCardImg"};
    static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer server) {
        server.route("login", r -> {
            JSONObject user = server.find("users", "phoneNo", r.get("phoneNo"));
            if (user == null) return error("该账号不存在");
            if (!user.getString("password").equals(r.get("password"))) return error("密码错误");
            return success().fluentPutAll(server.issueTokens(user.getString("id")));
        });
        server.route("getUserInfo", r -> {
            JSONObject user = r.user(), answer = success();
            for (String field : USER_FIELDS) answer.put(field, user.get(field));
            return answer;
        });
        server.route("refreshToken", r -> {
            String userId = server.useRefreshToken(r.get("refreshToken"));
            return userId == null ? error("refresh_token已过期") : success().fluentPutAll(server.issueTokens(userId));
        });
        server.route("checkPhoneNo", r -> {
            JSONObject user = server.find("users", "phoneNo", r.get("phoneNo"));
            if (user == null) return success("isRegistered", "NO", "msg", "该手机号未注册");
            return success("isRegistered", "YES", "job", user.getString("job"));
        });
        server.route("getVerify", r -> {
            String phone = r.get("mobile"), code = String.valueOf(100000 + RANDOM.nextInt(900000));
            String content = "您的验证码是：" + code + "。请不要把验证码泄露给其他人。";
            if (phone == null) return error("手机号有误");
            List<String> sent = server.sms.computeIfAbsent(phone, k -> new ArrayList<>());
            if (sent.size() >= 5) return error("同一手机号验证码短信发送超出5条");
            sent.add(content);
            JSONObject row = server.find("smsCodes", "phoneNo", phone);
            if (row == null) server.table("smsCodes").add(row = new JSONObject());
            row.fluentPut("phoneNo", phone).fluentPut("code", code).fluentPut("used", false).fluentPut("verified", false);
            return success("msg", "发送成功");
        });
        server.route("checkValidCodeAndSetUsed", r -> {
            if (!useCode(server, r.get("phoneNo"), r.get("validCode"))) return error("验证码错误或已失效");
            server.find("smsCodes", "phoneNo", r.get("phoneNo")).put("verified", true);
            return success();
        });
        server.route("resetPassword", r -> {
            JSONObject user = server.find("users", "phoneNo", r.get("phoneNo"));
            JSONObject code = server.find("smsCodes", "phoneNo", r.get("phoneNo"));
            if (user == null) return error("该手机号未注册");
            if (code == null || !code.getBooleanValue("verified")) return error("请先验证手机号");
            String password = r.get("newLoginPass");
            if (password == null || !password.matches("[a-zA-Z0-9]{6,10}")) return error("请输入6~10位字母或数字密码");
            server.table("smsCodes").remove(code);
            user.put("password", password);
            return success();
        });
        server.route("register", r -> {
            String phone = r.get("phoneNo"), password = r.get("password");
            if (server.find("users", "phoneNo", phone) != null) return error("该手机号已注册");
            if (password == null || !password.matches("[a-zA-Z0-9]{6,10}")) return error("请输入6~10位字母或数字密码");
            if (!useCode(server, phone, r.get("validCode"))) return error("验证码错误或已失效");
            JSONObject user = new JSONObject();
            for (String field : USER_FIELDS) user.put(field, "");
            server.table("users").add(user.fluentPut("id", server.newId()).fluentPut("phoneNo", phone).fluentPut("password", password)
                    .fluentPut("job", "agent").fluentPut("status", "UN_SUBMIT").fluentPut("cityId", "0"));
            return success();
        });
        server.route("completeInfo", r -> {
            JSONObject user = r.user();
            String name = r.get("name"), card = r.get("businessCardImg"), idCard = r.get("idCardImg");
            if (name == null || name.isEmpty()) return error("请填写真实姓名");
            if (card == null || card.isEmpty() || idCard == null || idCard.isEmpty()) return error("请上传名片和身份证");
            // 资料交齐, 等待审核
            user.fluentPut("name", name).fluentPut("businessCardImg", card).fluentPut("idCardImg", idCard).put("status", "UN_CHECK");
            return success("status", "UN_CHECK");
        });
        server.route("uploadCertificate", r -> {
            JSONObject user = server.find("users", "phoneNo", r.get("phoneNo"));
            String type = r.get("type");
            if (user == null) return error("该手机号未注册");
            if (!"1".equals(type) && !"2".equals(type)) return error("证件类型有误");
            if (r.files.get("file") == null) return error("没有收到文件");
            String path = "/files/certificate-" + server.newId() + ".jpg", url = "http://127.0.0.1:" + StandInServer.PORT + path;
            server.files.put(path, r.files.get("file"));
            user.put("1".equals(type) ? "businessCardImg" : "idCardImg", url);
            return success("imgUrl", url);
        });
        server.route("getVersion", r -> {
            JSONObject newest = null;
            for (Object o : server.table("versions")) {
                JSONObject v = (JSONObject) o;
                if (newest == null || v.getIntValue("versionCode") > newest.getIntValue("versionCode")) newest = v;
            }
            return newest == null ? error("没有版本信息") : success().fluentPutAll(newest);
        });
    }

    /** the code last texted to the number, not used before: marks it used */
    static boolean useCode(StandInServer server, String phone, String code) {
        JSONObject row = server.find("smsCodes", "phoneNo", phone);
        if (row == null || row.getBooleanValue("used") || !row.getString("code").equals(code)) return false;
        row.put("used", true);
        return true;
    }
}
