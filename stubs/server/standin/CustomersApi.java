package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's customers screens.
 * <p>
 * customers {id, agentId, name, gender (true = 先生), phoneNo, visible (false = shown as 138****5678),
 * remark, createDate "yyyy-MM-dd HH:mm:ss", items [{optionName, optionValue}] (the form's option groups;
 * the "客户等级" item is the customer's level), follows [{followType, customerLevel, content, createDate}]
 * oldest first}.
 * recommendations {id, agentId, customerId, projectId, projectName, counselorId, remark, status (the
 * current step's status text, "无效"/"已过期" = no longer active), createDate, steps [{operation,
 * operation1, operationDate, content}]}: the steps run 报备 Report, 带看 Visit, 定购 DingGou, 签约 QianYue.
 */
public class CustomersApi {
    static void register(StandInServer server) {
        server.route("CustomerProjectListByuserId", r -> list(server, r));
        server.route("CustomerDetailById", r -> {
            JSONObject c = customer(server, r.user(), r.get("customerId"));
            if (c == null) return StandInServer.error("客户不存在");
            JSONArray projects = new JSONArray(), follows = new JSONArray();
            int active = 0;
            for (JSONObject rec : recommendations(server, c)) {
                JSONArray logs = new JSONArray();
                for (Object step : rec.getJSONArray("steps")) logs.add(new JSONObject().fluentPut("operationDate", ((JSONObject) step).getString("operationDate")));
                projects.add(new JSONObject().fluentPut("projectName", rec.getString("projectName")).fluentPut("status", rec.getString("status")).fluentPut("logs", logs));
                if (active(rec)) active++;
            }
            JSONArray stored = c.getJSONArray("follows");
            for (int i = stored == null ? -1 : stored.size() - 1; i >= 0; i--) follows.add(stored.get(i));
            JSONObject data = new JSONObject().fluentPut("id", c.getString("id")).fluentPut("customerName", c.getString("name"))
                    .fluentPut("gender", c.getBooleanValue("gender")).fluentPut("customerLeve", option(c, "客户等级"))
                    .fluentPut("phoneNo", c.getString("phoneNo")).fluentPut("visible", c.getBooleanValue("visible"))
                    .fluentPut("isLocked", !projects.isEmpty()).fluentPut("remark", c.getString("remark"))
                    .fluentPut("items", c.getJSONArray("items") == null ? new JSONArray() : c.getJSONArray("items"))
                    .fluentPut("followInfo", follows)
                    .fluentPut("pushedProjectInfo", new JSONObject().fluentPut("activeProjectCount", active).fluentPut("projects", projects));
            return StandInServer.success("data", data);
        });
        server.route("addFollowInfo", r -> {
            JSONObject c = customer(server, r.user(), r.get("customerId"));
            if (c == null) return StandInServer.error("客户不存在");
            String type = r.get("followType"), level = r.get("customerLevel");
            if (type == null || type.isEmpty() || level == null || level.isEmpty()) return StandInServer.error("请选择跟进方式和客户等级");
            if (c.getJSONArray("follows") == null) c.put("follows", new JSONArray());
            c.getJSONArray("follows").add(new JSONObject().fluentPut("followType", type).fluentPut("customerLevel", level)
                    .fluentPut("content", r.get("content")).fluentPut("createDate", now("yyyy-MM-dd HH:mm:ss")));
            if (c.getJSONArray("items") == null) c.put("items", new JSONArray());
            JSONObject item = null;
            for (Object o : c.getJSONArray("items")) if ("客户等级".equals(((JSONObject) o).getString("optionName"))) item = (JSONObject) o;
            if (item == null) c.getJSONArray("items").add(item = new JSONObject().fluentPut("optionName", "客户等级"));
            item.put("optionValue", level);
            return StandInServer.success("msg", "跟进成功");
        });
        server.route("counselorList", r -> {
            r.user();
            JSONArray list = new JSONArray();
            for (Object o : server.table("counselors")) {
                JSONObject row = (JSONObject) o;
                if (row.getString("projectId").equals(r.get("projectId"))) list.add(new JSONObject().fluentPut("id", row.getString("id")).fluentPut("name", row.getString("name")));
            }
            return StandInServer.success("list", list, "msg", "该项目暂无销售");
        });
        server.route("recommendCustomer", r -> {
            JSONObject agent = r.user(), c = customer(server, agent, r.get("customerId"));
            if (c == null) return StandInServer.error("客户不存在");
            String error = recommend(server, c, r.get("projectIds"), r.get("remark"));
            return error == null ? StandInServer.success("msg", "推荐成功") : StandInServer.error(error);
        });
    }

    /**
     * The agent's customers, newest first, one page of start/length; keywords: part of the name or number;
     * customerStatus 0 全部, 1..5 = progress 0..4 (未推荐, 已报备, 已带看, 已定购, 已签约).
     */
    public static JSONObject list(StandInServer server, StandInServer.Request r) throws StandInServer.Unauthorized {
        JSONObject agent = r.user();
        int status = r.get("customerStatus") == null ? 0 : Integer.parseInt(r.get("customerStatus"));
        String keywords = r.get("keywords") == null ? "" : r.get("keywords").trim();
        List<JSONObject> found = new ArrayList<>();
        for (Object o : server.table("customers")) {
            JSONObject c = (JSONObject) o;
            if (!agent.getString("id").equals(c.getString("agentId"))) continue;
            if (status > 0 && progress(server, c) != status - 1) continue;
            if (!c.getString("name").contains(keywords) && !c.getString("phoneNo").contains(keywords)) continue;
            found.add(c);
        }
        found.sort(Comparator.comparing((JSONObject c) -> c.getString("createDate")).reversed());
        int start = Integer.parseInt(r.get("start")), end = Math.min(found.size(), start + Integer.parseInt(r.get("length")));
        JSONArray data = new JSONArray();
        for (JSONObject c : found.subList(Math.min(start, end), end)) {
            data.add(new JSONObject().fluentPut("customerId", c.getString("id")).fluentPut("customerName", c.getString("name"))
                    .fluentPut("gender", c.getBooleanValue("gender")).fluentPut("phoneNo", c.getString("phoneNo"))
                    .fluentPut("visible", c.getBooleanValue("visible")));
        }
        return StandInServer.success("total", found.size(), "data", data);
    }

    /**
     * Stores each "projectId:counselorId" pair of projectIds (an empty counselor: the project's first one) as a
     * recommendation of the customer at its first step; all or none. Returns the reason of a refusal, or null.
     */
    public static String recommend(StandInServer server, JSONObject customer, String projectIds, String remark) {
        if (projectIds == null || projectIds.isEmpty()) return "请选择推荐楼盘";
        List<JSONObject> added = new ArrayList<>();
        int active = 0;
        for (JSONObject rec : recommendations(server, customer)) if (active(rec)) active++;
        for (String pair : projectIds.split(",")) {
            String projectId = pair.split(":", 2)[0], counselorId = pair.contains(":") ? pair.split(":", 2)[1] : "";
            JSONObject project = server.find("projects", "id", projectId), counselor = null;
            if (project == null) return "楼盘不存在";
            for (Object o : server.table("counselors")) {
                JSONObject row = (JSONObject) o;
                if (projectId.equals(row.getString("projectId")) && (counselorId.isEmpty() || counselorId.equals(row.getString("id")))) {
                    counselor = row;
                    break;
                }
            }
            if (counselor == null && !counselorId.isEmpty()) return "置业顾问不存在";
            for (Object o : server.table("recommendations")) {
                JSONObject rec = (JSONObject) o;
                JSONObject other = server.find("customers", "id", rec.getString("customerId"));
                if (!active(rec) || !projectId.equals(rec.getString("projectId")) || other == null) continue;
                if (other == customer) return "该客户已推荐到" + project.getString("name");
                if (other.getString("phoneNo").equals(customer.getString("phoneNo"))) return "该客户已被其他经纪人推荐到" + project.getString("name");
            }
            JSONArray steps = new JSONArray();
            steps.add(new JSONObject().fluentPut("operation", "报备").fluentPut("operation1", "Report").fluentPut("operationDate", now("yyyy-MM-dd"))
                    .fluentPut("content", counselor == null ? "待分配置业顾问" : "推荐给置业顾问" + counselor.getString("name")));
            added.add(new JSONObject().fluentPut("id", server.newId()).fluentPut("agentId", customer.getString("agentId"))
                    .fluentPut("customerId", customer.getString("id")).fluentPut("projectId", projectId).fluentPut("projectName", project.getString("name"))
                    .fluentPut("counselorId", counselor == null ? "" : counselor.getString("id")).fluentPut("remark", remark)
                    .fluentPut("status", "未判客").fluentPut("createDate", now("yyyy-MM-dd HH:mm:ss")).fluentPut("steps", steps));
        }
        if (active + added.size() > 5) return "每个客户最多同时推荐5个楼盘";
        server.table("recommendations").addAll(added);
        return null;
    }

    /** the agent's customer of that id, or null */
    static JSONObject customer(StandInServer server, JSONObject agent, String id) {
        JSONObject c = server.find("customers", "id", id);
        return c != null && agent.getString("id").equals(c.getString("agentId")) ? c : null;
    }

    /** the customer's recommendations, newest first */
    static List<JSONObject> recommendations(StandInServer server, JSONObject customer) {
        List<JSONObject> found = new ArrayList<>();
        for (Object o : server.table("recommendations")) {
            if (customer.getString("id").equals(((JSONObject) o).getString("customerId"))) found.add((JSONObject) o);
        }
        found.sort(Comparator.comparing((JSONObject rec) -> rec.getString("createDate")).reversed());
        return found;
    }

    static boolean active(JSONObject rec) {
        return !"无效".equals(rec.getString("status")) && !"已过期".equals(rec.getString("status"));
    }

    /** the most steps the customer has reached at any project (0: never recommended) */
    static int progress(StandInServer server, JSONObject customer) {
        int most = 0;
        for (JSONObject rec : recommendations(server, customer)) most = Math.max(most, rec.getJSONArray("steps").size());
        return most;
    }

    static String option(JSONObject customer, String name) {
        JSONArray items = customer.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            if (name.equals(items.getJSONObject(i).getString("optionName"))) return items.getJSONObject(i).getString("optionValue");
        }
        return null;
    }

    static String now(String format) {
        return new SimpleDateFormat(format).format(new Date());
    }
}
