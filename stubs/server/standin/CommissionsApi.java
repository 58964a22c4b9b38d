package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's commissions screens
 * (commission list, a customer's steps at a project) and of the personal centre (avatar, feedback, loan rates).
 */
class CommissionsApi {
    static void register(StandInServer server) {
        // the agent's commissions, newest first; commissionType 0 all, 1 unpaid, 2 paid; totalAmount of the filter
        server.route("commissionList", r -> {
            String agentId = r.user().getString("id");
            int type = Integer.parseInt(r.get("commissionType") == null ? "0" : r.get("commissionType"));
            JSONArray rows = new JSONArray();
            BigDecimal total = BigDecimal.ZERO;
            for (Object o : server.table("commissions")) {
                JSONObject c = (JSONObject) o;
                if (!agentId.equals(c.getString("agentId")) || type == 1 && c.getBooleanValue("paid") || type == 2 && !c.getBooleanValue("paid")) continue;
                JSONObject row = (JSONObject) c.clone(), rec = recommendation(server, agentId, c.getString("customerId"), c.getString("projectId"));
                row.put("commissionTypeText", c.getBooleanValue("paid") ? "已结佣" : "未结佣");
                row.put("statusText", rec == null ? null : rec.getString("status"));
                rows.add(row);
                total = total.add(c.getBigDecimal("amount"));
            }
            rows.sort((a, b) -> ((JSONObject) b).getString("commissionDate").compareTo(((JSONObject) a).getString("commissionDate")));
            int start = Integer.parseInt(r.get("start")), end = Math.min(rows.size(), start + Integer.parseInt(r.get("length")));
            return StandInServer.success("total", rows.size(), "totalAmount", total.toPlainString(),
                    "data", start < end ? new JSONArray(rows.subList(start, end)) : new JSONArray());
        });
        // the steps of the agent's recommendation of that customer to that project
        server.route("customerProjectSteps", r -> {
            JSONObject rec = recommendation(server, r.user().getString("id"), r.get("customerId"), r.get("projectId"));
            return rec == null ? StandInServer.error("没有该客户在此楼盘的记录") : StandInServer.success("data", rec.getJSONArray("steps"));
        });
        // the user's new picture (multipart); answers its address
        server.route("photoUpload", r -> {
            JSONObject user = r.user();
            if (r.files.isEmpty()) return StandInServer.error("没有图片");
            String name = "head-" + user.getString("id") + "-" + server.newId() + ".jpg";
            server.files.put("/files/" + name, r.files.values().iterator().next());
            user.put("headImage", "http://127.0.0.1:" + StandInServer.PORT + "/files/" + name);
            return StandInServer.success("imgUrl", user.getString("headImage"));
        });
        server.route("saveFeedBack", r -> {
            JSONObject user = r.user();
            String content = r.get("content") == null ? "" : r.get("content").trim();
            if (content.isEmpty()) return StandInServer.error("请填写内容");
            JSONObject row = new JSONObject(true);
            row.put("id", server.newId());
            row.put("userId", user.getString("id"));
            row.put("content", content);
            row.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            server.table("feedbacks").add(row);
            return StandInServer.success();
        });
        // rates in %: id 1 commercial, 2 provident fund, 3 provident fund up to 5 years
        server.route("findAllLilv", r -> StandInServer.success("list", server.table("rates")));
    }

    /** the agent's recommendation of the customer to the project (recommendations: see CustomersApi), or null */
    static JSONObject recommendation(StandInServer server, String agentId, String customerId, String projectId) {
        for (Object o : server.table("recommendations")) {
            JSONObject rec = (JSONObject) o;
            if (agentId.equals(rec.getString("agentId")) && rec.getString("customerId").equals(customerId) && rec.getString("projectId").equals(projectId)) return rec;
        }
        return null;
    }
}
