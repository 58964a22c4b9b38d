package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Part of the stand-in business server (see StandInServer): the endpoints of the app's main screens.
 * <p>
 * cities {id, name}; projects {id, cityId, name, city, district, price, propertyType [..], transactionBonus,
 * visitBonus, totalBonus (yuan), picture (a file of stubs/data/files, served as imgUrl)};
 * counselors {id, projectId, name, phoneNo}; news {id, time, title, content (html)};
 * activities {id, cityId, title, startDate, endDate "yyyy-MM-dd", projectIds [..]}.
 */
class MainApi {
    static void register(StandInServer server) throws IOException {
        for (Object o : server.table("projects")) {
            JSONObject p = (JSONObject) o;
            String path = "/files/" + p.getString("picture");
            try (InputStream in = MainApi.class.getResourceAsStream(path)) {
                server.files.put(path, in.readAllBytes());
            }
            p.put("imgUrl", "http://127.0.0.1:" + StandInServer.PORT + path);
        }
        server.route("cityList", r -> {
            r.user();
            return StandInServer.success("data", server.table("cities"));
        });
        // the user's city: getUserInfo answers it at the next log-in
        server.route("chooseCity", r -> {
            JSONObject user = r.user(), city = server.find("cities", "id", r.get("cityId"));
            if (city == null) return StandInServer.error("城市不存在");
            user.put("cityId", city.getString("id"));
            user.put("cityName", city.getString("name"));
            return StandInServer.success();
        });
        // the five latest news, newest first, without their content
        server.route("newsList", r -> {
            r.user();
            List<JSONObject> news = new ArrayList<>();
            for (Object o : server.table("news")) news.add((JSONObject) o);
            news.sort(Comparator.comparing((JSONObject n) -> n.getString("time")).reversed());
            JSONArray data = new JSONArray();
            for (JSONObject n : news.subList(0, Math.min(5, news.size()))) {
                data.add(new JSONObject().fluentPut("id", n.getString("id")).fluentPut("title", n.getString("title")).fluentPut("time", n.getString("time")));
            }
            return StandInServer.success("data", data);
        });
        server.route("getNewsDetail", r -> {
            r.user();
            JSONObject news = server.find("news", "id", r.get("newsId"));
            return news == null ? StandInServer.error("新闻不存在") : StandInServer.success("data", news);
        });
        // the city's activities running today
        server.route("activityList", r -> {
            r.user();
            String today = LocalDate.now().toString();
            JSONArray data = new JSONArray();
            for (Object o : server.table("activities")) {
                JSONObject a = (JSONObject) o;
                if (a.getString("cityId").equals(r.get("cityId")) && a.getString("startDate").compareTo(today) <= 0 && a.getString("endDate").compareTo(today) >= 0) data.add(a);
            }
            return StandInServer.success("data", data);
        });
        // the city's projects, or only those of one activity (activityId)
        server.route("projectList", r -> {
            r.user();
            JSONObject activity = r.get("activityId") == null ? null : server.find("activities", "id", r.get("activityId"));
            if (r.get("activityId") != null && activity == null) return StandInServer.error("活动不存在");
            JSONArray data = new JSONArray();
            for (Object o : server.table("projects")) {
                JSONObject p = (JSONObject) o;
                if (activity == null ? p.getString("cityId").equals(r.get("cityId")) : activity.getJSONArray("projectIds").contains(p.getString("id"))) {
                    data.add(((JSONObject) p.clone()).fluentPut("projectName", p.getString("name")));
                }
            }
            return StandInServer.success("data", data);
        });
    }
}
