package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Part of the stand-in business server (see StandInServer): adding / editing a customer and the projects a
 * customer can be recommended to. Tables as in CustomersApi (customers, recommendations) and MainApi (projects).
 */
class AddCustomerApi {
    static void register(StandInServer server) {
        // a new customer of the agent, or (with id) changes to one; Items is the JSON array of the option groups;
        // projectIds "projectId:counselorId,..." recommends the new customer at once (all or nothing)
        server.route("saveCustomer", r -> {
            JSONObject agent = r.user();
            String id = r.get("id"), name = r.get("customerName"), phoneNo = r.get("phoneNo");
            JSONObject customer = id == null ? new JSONObject() : CustomersApi.customer(server, agent, id);
            if (customer == null) return StandInServer.error("客户不存在");
            if (name == null || name.trim().isEmpty()) return StandInServer.error("姓名不能为空");
            if (phoneNo == null || !phoneNo.matches("1\\d{10}")) return StandInServer.error("电话号码不正确");
            for (Object o : server.table("customers")) {
                JSONObject c = (JSONObject) o;
                if (c != customer && agent.getString("id").equals(c.getString("agentId")) && phoneNo.equals(c.getString("phoneNo")))
                    return StandInServer.error("您已有手机号为" + phoneNo + "的客户" + c.getString("name"));
            }
            customer.put("name", name.trim());
            customer.put("gender", "1".equals(r.get("gender")));
            customer.put("phoneNo", phoneNo);
            customer.put("visible", !"0".equals(r.get("visible")));
            customer.put("remark", r.get("remark") == null ? "" : r.get("remark"));
            customer.put("items", r.get("Items") == null ? new JSONArray() : JSON.parseArray(r.get("Items")));
            if (id != null) return StandInServer.success("msg", "修改成功");
            customer.put("id", server.newId());
            customer.put("agentId", agent.getString("id"));
            customer.put("createDate", CustomersApi.now("yyyy-MM-dd HH:mm:ss"));
            customer.put("follows", new JSONArray());
            if (r.get("projectIds") != null) {
                String refused = CustomersApi.recommend(server, customer, r.get("projectIds"), null);
                if (refused != null) return StandInServer.error(refused);
            }
            server.table("customers").add(customer);
            return StandInServer.success("msg", "添加成功");
        });
        // one page of the city's projects for a customer (customerId, or phoneNo of one not yet saved);
        // a project where this number is already recommended cannot be chosen (choosedByOthers, unChooseReason)
        server.route("projectListToPush", r -> {
            JSONObject agent = r.user();
            String phoneNo = r.get("phoneNo");
            if (r.get("customerId") != null) {
                JSONObject customer = CustomersApi.customer(server, agent, r.get("customerId"));
                if (customer == null) return StandInServer.error("客户不存在");
                phoneNo = customer.getString("phoneNo");
            }
            List<JSONObject> found = new ArrayList<>();
            for (Object o : server.table("projects")) {
                JSONObject p = (JSONObject) o;
                if (!p.getString("cityId").equals(r.get("city"))) continue;
                JSONObject row = new JSONObject().fluentPut("id", p.getString("id")).fluentPut("projectName", p.getString("name"))
                        .fluentPut("totalBonus", p.getString("totalBonus")).fluentPut("price", p.getString("price"))
                        .fluentPut("characters", String.join(" ", p.getJSONArray("propertyType").toJavaList(String.class)))
                        .fluentPut("choosedByOthers", false);
                for (Object o2 : server.table("recommendations")) {
                    JSONObject rec = (JSONObject) o2, other = server.find("customers", "id", rec.getString("customerId"));
                    if (!CustomersApi.active(rec) || !p.getString("id").equals(rec.getString("projectId")) || other == null
                            || !other.getString("phoneNo").equals(phoneNo)) continue;
                    row.put("choosedByOthers", true);
                    row.put("unChooseReason", other.getString("agentId").equals(agent.getString("id")) ? "该客户已推荐到此楼盘" : "该客户已被其他经纪人推荐到此楼盘");
                }
                found.add(row);
            }
            int start = Integer.parseInt(r.get("start")), end = Math.min(found.size(), start + Integer.parseInt(r.get("length")));
            return StandInServer.success("total", found.size(), "data", new JSONArray(new ArrayList<Object>(found.subList(Math.min(start, end), end))));
        });
    }
}
