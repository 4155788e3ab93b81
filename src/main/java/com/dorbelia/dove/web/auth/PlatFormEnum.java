/*
 * Lists the platform codes a business code may take, each with a display label and a language
 * code, and looks entries up by code string. Each _EN entry's code is its Chinese entry's code
 * followed by 01, such as 1001 and 100101. U_CENTER, JDT and PAY_CENTER have no English entry.
 * ErrorConst uses the language code found here to choose message text.
 */
package com.dorbelia.dove.web.auth;

import java.util.HashMap;
import java.util.Map;

public enum PlatFormEnum {
    U_CENTER("1000", "认证中心", 0),
    DORBELIA("1001", "聚贸电商总平台", 0),
    MAISULANG("1002", "聚贸化工", 0),
    MAITONGLANG("1003", "聚贸有色", 0),
    LOGISTICS("1004", "聚运通", 0),
    COMPANY_CENTER("1005", "企业中心", 0),
    COMPANY_SERVICE_CENTER("1006", "企业服务中心", 0),
    COAL("1007", "煤炭", 0),
    STEEL("1008", "钢材", 0),
    MINERAL("1009", "矿产", 0),
    AGRICULTURE("1010", "农产品", 0),
    PETROL("1022", "石油", 0),
    INDUSTRIAL("1011", "工业品", 0),
    CONSUMABLE("1012", "消费品", 0),
    MECHANICS("1013", "机械", 0),
    FOOD("1014", "食品", 0),
    FINANCE("1015", "金融", 0),
    BIG_DATA("1016", "大数据", 0),
    AUTHENTICATION("1017", "认证", 0),
    AI("1018", "聚智能", 0),
    CONSULT("1019", "咨询", 0),
    JDT("1020","聚达通",0),
    PAY_CENTER("1021","支付结算中心", 0),

    DORBELIA_EN("100101", "聚贸电商总平台_English", 1),
    MAISULANG_EN("100201", "聚贸化工_English", 1),
    MAITONGLANG_EN("100301", "聚贸有色_English", 1),
    LOGISTICS_EN("100401", "聚运通_English", 1),
    COMPANY_CENTER_EN("100501", "企业中心_English", 1),
    COMPANY_SERVICE_CENTER_EN("100601", "企业服务中心_English", 1),
    COAL_EN("100701", "煤炭_English", 1),
    STEEL_EN("100801", "钢材_English", 1),
    MINERAL_EN("100901", "矿产_English", 1),
    AGRICULTURE_EN("101001", "农产品_English", 1),
    PETROL_EN("102201", "石油_English", 1),
    INDUSTRIAL_EN("101101", "工业品_English", 1),
    CONSUMABLE_EN("101201", "消费品_English", 1),
    MECHANICS_EN("101301", "机械_English", 1),
    FOOD_EN("101401", "食品_English", 1),
    FINANCE_EN("101501", "金融_English", 1),
    BIG_DATA_EN("101601", "大数据_English", 1),
    AUTHENTICATION_EN("101701", "认证_English", 1),
    AI_EN("101801", "聚智能_English", 1),
    CONSULT_EN("101901", "咨询_English", 1),;

    /**
     * Filled in the static block, which runs after all constants exist, so values() is complete;
     * the codes are distinct, so no entry overwrites another.
     */
    private static final Map<String, PlatFormEnum> ENUM_MAP;

    static {
        ENUM_MAP = new HashMap<String, PlatFormEnum>();
        for (PlatFormEnum dorbeliaEnum : PlatFormEnum.values()) {
            ENUM_MAP.put(dorbeliaEnum.getValue(), dorbeliaEnum);
        }
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    private String value;
    private String label;

    /**
     * Holds 0 or 1, matching CHINESE and ENGLISH below; ErrorConst appends it as a digit to its
     * message keys.
     */
    public int getLanguageCode() {
        return languageCode;
    }

    /** 0中文 1英文 */
    private int languageCode;

    public static final int CHINESE = 0;
    public static final int ENGLISH = 1;

    PlatFormEnum(String value, String label, int languageCode) {
        this.value = value;
        this.label = label;
        this.languageCode = languageCode;
    }

    /**
     * Returns null for any code that is not listed, including null.
     */
    public static PlatFormEnum getEnum(String value) {
        return ENUM_MAP.get(value);
    }

}
