/*
 * Reads the region resource once, caches every row, and filters the cached list by level or by
 * parent id; both queries go through the synchronized load.
 */
package com.bigkoo.pickerview.dao;

import com.bigkoo.pickerview.RegionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * 地区数据：读取随应用发布的 region.txt（每行：编号 上级编号 级别 名称；级别 1 省 2 市 3 区）
 */
public class RegionDAO {
    private static List<RegionInfo> regions;

    /** 某一级别的全部地区，1 为省 */
    public static List<RegionInfo> getProvencesOrCity(int type) {
        ArrayList<RegionInfo> list = new ArrayList<RegionInfo>();
        for (RegionInfo region : load()) {
            // Each call returns a new list, so callers may modify it without touching the cache.
            if (region.getLevel() == type) list.add(region);
        }
        return list;
    }

    /** 某地区的下级地区 */
    public static List<RegionInfo> getProvencesOrCityOnParent(int parentId) {
        ArrayList<RegionInfo> list = new ArrayList<RegionInfo>();
        for (RegionInfo region : load()) {
            if (region.getParentId() == parentId) list.add(region);
        }
        return list;
    }

    private static synchronized List<RegionInfo> load() {
        if (regions != null) return regions;
        List<RegionInfo> list = new ArrayList<RegionInfo>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                RegionDAO.class.getResourceAsStream("region.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // Splitting into at most four fields keeps spaces inside the name; lines with
                // fewer fields are skipped.
                String[] f = line.trim().split("\\s+", 4);
                if (f.length == 4)
                    list.add(new RegionInfo(Integer.parseInt(f[0]), Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("region.txt", e);
        }
        // The cache is set only after the whole file parses; a bad number throws
        // NumberFormatException out of load, and the next call reads the file again.
        regions = list;
        return regions;
    }
}
