/*
 * Provides a fixed, read-only list of eight script templates for live-stream talk. Each template's
 * text contains placeholders in 【】 brackets, and each carries a table describing those
 * placeholders. The list is built once when the class loads and is wrapped so that callers cannot
 * add, remove or replace entries. The private constructor keeps the class from being instantiated.
 */
package com.belvozo.yijing;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class TemplateCatalog {
    /**
     * One template entry: every field is set once in the constructor and never reassigned.
     */
    static final class Item {
        final String id;
        final String title;
        final String scene;
        final String industry;
        /**
         * Held as text such as 约50秒 rather than a number, so it cannot be compared or summed
         * without parsing.
         */
        final String duration;
        /**
         * In every item in ITEMS, locked is the opposite of free: the free templates are unlocked
         * and all others are locked.
         */
        final boolean free;
        final boolean locked;
        final String note;
        final String content;
        /**
         * Pairs of strings. In each item in ITEMS, the first string of every pair appears
         * bracketed in content, e.g. 直播主题 matches 【直播主题】 in the opening template. The second
         * string is a short description of what to fill in.
         */
        final String[][] variables;

        Item(String id, String title, String scene, String industry, String duration, boolean free, boolean locked, String note, String content, String[][] variables) {
            this.id = id;
            this.title = title;
            this.scene = scene;
            this.industry = industry;
            this.duration = duration;
            this.free = free;
            this.locked = locked;
            this.note = note;
            this.content = content;
            this.variables = variables;
        }
    }

    /**
     * Entries keep the order of this literal, and each has a distinct id, so a lookup by id
     * matches at most one template. unmodifiableList over Arrays.asList makes add, remove and set
     * throw UnsupportedOperationException.
     */
    static final List<Item> ITEMS = Collections.unmodifiableList(Arrays.asList(
            new Item("opening_60_v1", "60秒开场留人", "开场留人", "通用", "约50秒", true, false,
                    "适合直播开始或新一轮流量进入时使用。",
                    "刚进直播间的朋友先别急着划走。今天这场主要讲【直播主题】，我会把【核心内容1】和【核心内容2】讲清楚。你最想先听哪一个，可以打在评论区。我们先从大家问得最多的【第一个问题】开始。",
                    new String[][]{{"直播主题", "本场直播主题"}, {"核心内容1", "第一个重点"}, {"核心内容2", "第二个重点"}, {"第一个问题", "大家最关心的问题"}}),
            new Item("product_three_v1", "三步产品介绍", "产品讲解", "通用", "约60秒", true, false,
                    "用“适合谁—三个重点—理性选择”讲清商品。",
                    "现在镜头前的是【商品名称】。先说它适合谁：如果你平时有【使用痛点】，并且更在意【购买关注点】，可以重点看看。第一是【卖点1】，第二是【卖点2】，第三是【使用场景】。具体规格、价格和售后，请以商品页面展示为准。",
                    new String[][]{{"商品名称", "商品名称"}, {"使用痛点", "用户常见问题"}, {"购买关注点", "材质或体验"}, {"卖点1", "核心卖点一"}, {"卖点2", "核心卖点二"}, {"使用场景", "实际使用场景"}}),
            new Item("interaction_ab_v1", "评论区互动暖场", "互动暖场", "通用", "约35秒", false, true,
                    "通过二选一问题带动真实评论互动。",
                    "刚进来的朋友可以告诉我，你更关注【选项A】还是【选项B】？选A的朋友可能更在意【A对应需求】，选B的朋友可能更关注【B对应需求】。接下来我分别演示，两种情况怎么选会更合适。",
                    new String[][]{{"选项A", "选择A"}, {"选项B", "选择B"}, {"A对应需求", "A对应的需求"}, {"B对应需求", "B对应的需求"}}),
            new Item("price_objection_v1", "价格异议回复", "异议处理", "通用", "约45秒", false, true,
                    "不贬低竞品、不逼单，帮助用户按需求选择。",
                    "有朋友问为什么是这个价格。我们不只看数字，可以一起看看【材质或规格】、【使用次数】和【售后保障】。如果只是需要【基础需求】，可以选择【基础款】；如果更在意【进阶需求】，再考虑【当前款】。按自己的实际需要选择，不用盲目下单。",
                    new String[][]{{"材质或规格", "材质或规格"}, {"使用次数", "预计使用次数"}, {"售后保障", "真实售后规则"}, {"基础需求", "基础使用需求"}, {"基础款", "基础款名称"}, {"进阶需求", "进阶需求"}, {"当前款", "当前款名称"}}),
            new Item("promotion_safe_v1", "合规活动促单", "促单转化", "通用", "约40秒", false, true,
                    "避免虚假库存、最低价、绝对化效果等高风险表达。",
                    "商品页面目前显示的活动是【活动信息】。需要的朋友先确认【规格】、【适用条件】和【售后规则】，确认适合自己再下单。活动时间、价格和库存以页面实时展示为准，我再把【关键卖点】演示一遍。",
                    new String[][]{{"活动信息", "页面真实活动"}, {"规格", "商品规格"}, {"适用条件", "适用条件"}, {"售后规则", "真实售后规则"}, {"关键卖点", "可验证的卖点"}}),
            new Item("closing_summary_v1", "下播总结收尾", "下播收尾", "通用", "约35秒", true, false,
                    "复盘本场内容并自然预告下次直播。",
                    "今天我们主要讲了【主题1】、【主题2】和【主题3】。还没来得及看的朋友可以先收藏或关注，下次直播我会继续讲【下次主题】。有具体问题可以留在评论区，我们会按实际情况回复。感谢大家今天的时间，我们下次见。",
                    new String[][]{{"主题1", "第一个主题"}, {"主题2", "第二个主题"}, {"主题3", "第三个主题"}, {"下次主题", "下次直播主题"}}),
            new Item("beauty_demo_v1", "护肤品使用演示", "产品讲解", "美妆护肤", "约55秒", false, true,
                    "只描述真实质地、用法和肤感，不承诺医疗或确定性效果。",
                    "现在演示的是【产品名称】。使用前先看商品页面标注的【适用肤质】和使用说明。我取【使用量】在【使用部位】轻轻推开，大家可以观察它的【质地特点】。每个人肤质和感受不同，建议按实际情况选择，敏感肌可先做局部测试。",
                    new String[][]{{"产品名称", "商品名称"}, {"适用肤质", "页面标注肤质"}, {"使用量", "实际用量"}, {"使用部位", "演示部位"}, {"质地特点", "可观察质地"}}),
            new Item("clothing_transition_v1", "服饰换款过渡", "节奏过渡", "服饰鞋包", "约30秒", false, true,
                    "换款或等待上链接时保持直播节奏。",
                    "刚才给大家看的是【上一款名称】，更适合【上一款场景】。接下来换成【下一款名称】，它在【版型或材质】上会有不同。大家可以先告诉我更想看【展示重点A】还是【展示重点B】，我换好后马上给大家看细节。",
                    new String[][]{{"上一款名称", "上一款"}, {"上一款场景", "适用场景"}, {"下一款名称", "下一款"}, {"版型或材质", "真实差异"}, {"展示重点A", "细节A"}, {"展示重点B", "细节B"}})
    ));

    /**
     * Private so the class only serves as a holder for ITEMS.
     */
    private TemplateCatalog() {
    }
}
