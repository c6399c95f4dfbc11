/*
 * Holds the fixed return codes and messages used around calls to a cryptographic device, plus a
 * lookup table from four-character code to description. The code and message pairs are public
 * static final String fields. errCodeTable is filled once by the static initializer when the class
 * is first initialized, so any read through the class sees the full table. Three non-final static
 * fields stay null until some other code assigns them. Lookups are plain HashMap.get calls on the
 * exact code string.
 */
package com.icbc.hsm.utils;

import java.util.HashMap;

/**
 * 密码机常量类
 *
 */
public class HSMConstants {

    //正常返回的代码
    public static final String RETURNCODENORMAL_MESSAGE = "返回结果正常";
    /**
     * Success is the four-character string "0000", not a number, so compare it with equals: "0" or
     * the integer 0 would not match. errCodeTable has no "0000" key, so get returns null for a
     * success code.
     */
    public static final String RETURNCODENORMAL = "0000";

    /**
     * The reason code uses the same "0000" value and the same text as the return code, so a
     * success check on either field compares against identical strings.
     */
    public static final String RESONCODENORMAL_MESSAGE = "返回结果正常";
    public static final String RESONCODENORMAL = "0000";

    public static final String SYSTEMERR_MESSAGE = "调用接口系统异常";
    /**
     * SYSTEMERR ("0012") and HSMERR ("0008") have no entry in errCodeTable, so a lookup for them
     * returns null. HSMERR also has no paired message constant.
     */
    public static final String SYSTEMERR = "0012";
    public static final String HSMERR = "0008";
    /**
     * Only the reference is final. The static block below fills the map, and its contents can
     * still be changed through put. Keys are four-digit strings with significant leading zeros:
     * get("0001") finds the password-strength entry, while get("1") returns null.
     */
    public static final HashMap<String, String> errCodeTable = new HashMap<String, String>();

    /**
     * For the codes that also appear in errCodeTable (8995, 8996, 8999, 9992), the _MESSAGE
     * constant repeats the table text exactly. Changing one without the other makes the two
     * sources disagree.
     */
    public static final String ALGORITHMNOTSUPPORT_MESSAGE = "接口对应的算法尚未支持";
    public static final String ALGORITHMNOTSUPPORT = "8995";

    public static final String BEANISNULL_MESSAGE = "转换后的BEAN为空，可能原因服务端收到原始信息空，或报文指令不匹配";
    public static final String BEANISNULL = "8999";

    public static final String IOEXCEPTION_MESSAGE = "访问密码服务节点失败，可能是网络不通或者没有成功初始化连接池导致";
    public static final String IOEXCEPTION = "9992";

    //加密密钥为空
    public static final String KEYISNULL = "8998";

    //返回的offset格式不对
    public static final String OFFSETFORMATERROR = "8997";

    public static final String PARAISNULL = "8996";
    public static final String PARAISNULL_MESSAGE = "参数为空或参数格式有误";

    /**
     * VERIFYERROR reuses code "1105". Its table entry covers both a MAC or ARQC check failure and
     * a password check failure, so this one code does not tell those cases apart.
     */
    public static final String VERIFYERROR = "1105";

    /**
     * DATATOLONG shares "9999" with a table entry that also covers any exception and an initial
     * placeholder value. Receiving 9999 alone therefore does not prove the data was too long.
     */
    public static final String DATATOLONG = "9999";
    /**
     * In the table, 9997 maps to a malformed or wrong-length parameter message. 9998 maps to an
     * empty API result, or an SM3 input that must be 32 bytes.
     */
    public static final String PARAMERROR = "9997";
    public static final String RETURNISNULL = "9998";

    /**
     * These 70xx codes use lower-camel names but are plain string constants like the rest. 7001 to
     * 7003 have table entries, while isServerAdd's "7000" has none, so get returns null for it.
     */
    public static final String loadKeyStoreERR = "7001";
    public static final String setUpProviderERR = "7002";
    public static final String keyStoreEmpty = "7003";
    public static final String isServerAdd = "7000";

    /**
     * These three fields are neither final nor set anywhere in this class, so they read null until
     * other code assigns them. DOMESTIC_FLAG has no initializer and gets null as the default for a
     * static reference.
     */
    public static String CLIENT_IP = null;
    public static String APP_NAME = null;
    public static String DOMESTIC_FLAG ;

    static {
        // The static block runs once, when the class is initialized. Each key below is put exactly
        // once, so no later line overwrites an earlier message.
        errCodeTable.put("7001", "CmsSignature loadKeyStore代码报错exception");
        errCodeTable.put("7002", "CmsSignature setUpProvider代码报错exception。");
        errCodeTable.put("7003", "CmsSignature loadKeyStore后返回的ks的element为空。");

        // The 899x and 91xx entries describe failures reported around the verification node rather
        // than device instruction errors. For example, 8997 means a returned offset did not parse
        // into exactly three parts.
        errCodeTable.put("8995", "接口对应的算法尚未支持");
        errCodeTable.put("8996", "参数为空或参数格式有误");
        errCodeTable.put("8997", "返回的offset格式不对，解析后数量不是3");
        errCodeTable.put("8998", "密钥没找到");
        errCodeTable.put("8999", "转换后的BEAN为空，可能原因服务端收到原始信息空，或报文指令不匹配");
        errCodeTable.put("8991", "调用验密节点报错，验密节点检查上送数据异常");
        errCodeTable.put("8993", "调用验密节点报错，客户端送null或空字符串");
        errCodeTable.put("8992", "调用验密节点报错, 客户端上送的指令不存在或指令无法解析");
        errCodeTable.put("8994", "调用验密节点报错, 客户端上送的指令正确而接口通讯区不一致");
        errCodeTable.put("9100", "调用验密节点报错，一般为上送数据非法或者生成报错");
        errCodeTable.put("9101", "验证报错");
        errCodeTable.put("9106", "令牌验证报错");

        // 9990 to 9999 cover access, length and parameter failures. 9993, 9994 and 9995 report the
        // first, second and third weak-password field checks in that order.
        errCodeTable.put("9990", "访问加密机失败");
        errCodeTable.put("9992", "访问密码服务节点失败，可能是网络不通或者没有成功初始化连接池导致");
        errCodeTable.put("9991", "出错，参数和数据长度不匹配");
        errCodeTable.put("9993", "弱密码字段一检查失败");
        errCodeTable.put("9994", "弱密码字段二检查失败");
        errCodeTable.put("9995", "弱密码字段三检查失败");
        errCodeTable.put("9997", "数据参数错误，长度不对或者参数不符合格式");
        errCodeTable.put("9998", "调用api返回为空或者输入的内容是SM3计算输出的，必须为32字节");
        errCodeTable.put("9999",
                "数据超过32M，或者代码报错exception，或者返回码初始化赋值为9999");

        // The 90xx block holds generic-instruction errors. The text before the tab is the command
        // group and the text after it is the description, so a caller that shows the whole message
        // also shows that tab character.
        errCodeTable.put("9000", "通用指令	指令ID不正确");
        errCodeTable.put("9001", "通用指令	密钥种类错误");
        errCodeTable.put("9002", "通用指令	密钥类型错误");
        errCodeTable.put("9003", "通用指令	密钥长度错误");
        errCodeTable.put("9004", "通用指令	密钥密文含有非法字符");
        errCodeTable.put("9005", "通用指令	密钥的KCI 校验不过");
        errCodeTable.put("9006",
                "通用指令	数据含有非法字符（或者解析SM2公钥证书时确认证书无法按指定编码方式解析）");
        errCodeTable
                .put("9007",
                        "通用指令	数据长度值超过报文8K ,表示少于8k 的数据长度不能支持时才报错.或者数据长度超过规定范围 ");
        errCodeTable.put("9008", "通用指令	数据包长度异常 ");
        // According to its text, 9009 is the only length error reported in asynchronous mode;
        // 9007, 9008, 9010 and 9011 do not occur there. A caller in that mode should expect 9009
        // for oversized packets.
        errCodeTable
                .put("9009",
                        "通用指令	数据包长度异常超过报文8K， 断开连接(在异步模式下，只有这个错误码有效，其他9007、9008、9010、9011错误不会在出现) ");
        errCodeTable.put("9010", "通用指令	实际接收的报文比数据包长度域长，断开连接 ");
        errCodeTable.put("9011", "通用指令	实际接收的报文比数据包长度域短,加密机超时，断开连接 ");
        errCodeTable.put("9012", "通用指令	指令输入参数值非法");
        errCodeTable
                .put("9013", "通用指令	长度域参数描述的长度 和 数据域中实际数据长度不一致");
        errCodeTable.put("9014", "通用指令	长度域参数值非法（包含异常字符）");
        errCodeTable.put("9021", "通用指令	密钥用途错误 ");
        errCodeTable
                .put("9022", "通用指令（DES_KPI、SM4_KPI除外）	密钥没有合成完整，密钥完整性标志位异常 ");
        // From 1001 on, each message starts with the instruction names that can return the code,
        // followed by the reason. One code can therefore come from several different instructions.
        errCodeTable
                .put(
                        "1001",
                        "DES_RPG、D2S_PTR和S2D_PTR,DES_PTR,DES_EPD，DES_DUT	PINBLOCK格式错误，输入值与字典不符合");
        errCodeTable
                .put(
                        "1002",
                        "DES_RPG、D2S_PTR和S2D_PTR,DES_PTR，DES_DUT，DES_CSG, DES_CSV,DES_CVG, DES_CVV	PAN(转换前PAN)未输入或者含有非法字符");
        errCodeTable.put("1003",
                "D2S_PTR和S2D_PTR.DES_PTR，DES_DUT	转换后PAN未输入或者含有非法字符");
        errCodeTable.put("1004", "D2S_PTR和S2D_PTR,DES_PTR,DES_EPD	结尾符号不是;  ");
        errCodeTable.put("1005",
                "D2S_PTR和S2D_PTR,DES_PTR,DES_EPD,DES_CPE	卡号不是12-19位  ");
        errCodeTable.put("1006", "DES_RPG,DES_CPE	密码长度错 ");
        errCodeTable.put("1007",
                "DES_EPD,DES_PTR,DES_PVG	密码,pinblock错或为空  ");
        errCodeTable.put("1008",
                "DES_RPG,DES_CPE，DES_DUT，DES_POG	根据格式参数，要求PAN必须为空 ");
        errCodeTable.put("1009", "DES_CPE	密码内容非数字 ");
        errCodeTable
                .put("1101", "DES_MAG,DES_MAV,DES_MPG	MAC数据补位方式错误，字典只有0,1 ");
        errCodeTable
                .put("1102",
                        "DES_MAG,DES_MAV,DES_MPG，SM4_CTT	MAC数据块标识错误，字典只有0,1,2,3 ");
        // This is the code held by VERIFYERROR above, so the two must stay in step if either
        // changes.
        errCodeTable
                .put(
                        "1105",
                        "DES_MAV，SM4_AQC	MAC校验失败（SM4 ARQC校验失败），或者密码校验错误");
        errCodeTable
                .put("1106",
                        "DES_MAG,DES_MAV，SM4_CTT  DES_ENC,DES_DEC，SM4_ENC,SM4_DEC	初始向量错或者所需iv 错误  ");
        errCodeTable
                .put("1107",
                        "DES_MPG,DES_MAG,DES_MAV,DES_ENC,DES_DEC，SM4_MAG,SM4_MAV, SM4_CTT	报文块1,2时,mac 数据不是8/16字节的整数倍（国密为16字节，国际为8字节）;或者是加密时补位模式为0- none 或者分组为1-非最后的一个分组时,数据长度不为分组长度的整数倍；或者解密时输入数据不为分组长度的整数倍.	");
        // 1109 lists the allowed MAC check lengths: 4, 6, 8 or 0 for the SM algorithms and 4, 6 or
        // 8 for the international ones. Any other length is rejected with this code.
        errCodeTable
                .put("1109",
                        "SM4_MAV，DES_MAV 	国密算法指明MAC校验长度错误,具体字典为4，6，8，0，国际算法指明MAC校验长度错误,具体字典为4，6，8 ");
        errCodeTable.put("1201", "DES_ENC，DES_DEC，DES_CTT，SM4_ENC，SM4_DEC	加密模式错  ");
        errCodeTable
                .put("1202", "DES_ENC，DES_DEC，SM4_ENC，SM4_DEC	加密数据错误 ");
        errCodeTable.put("1203",
                "DES_ENC，DES_DEC,DES_CTT，SM4_ENC，SM4_DEC	补位模式错  ");
        errCodeTable
                .put("1204",
                        "DES_ENC，DES_DEC,DES_CTT，SM4_ENC，SM4_DEC	分组模式错 或者加密数据分组标识错误，字典只有0，1，2   ");
        errCodeTable
                .put("1205", "DES_POG  十进制表含有非法字符  ");
        errCodeTable
                .put("1206", "DES_POG	validation_data含有非法字符  ");
        errCodeTable
                .put("1207",
                        "DES_CSG,DES_CSV,DES_CVG, DES_CVV	VSIA CVV / AMEX CSC算法中的日期非法 或服务代码值非法  ");
        errCodeTable.put("1208",
                "DES_POV,DES_PV2	OFFSET校验失败  ");
        errCodeTable.put("1222", "DES_RNG	生成随机数错误  ");
        errCodeTable.put("1223", "DES_KGN,DES_KGL	生成随机密钥错误  ");
        errCodeTable
                .put("1301",
                        "DES_DKG	KGK 密钥密文中密钥用途第5位到第8位是0080 ,表示KGK ");
        errCodeTable
                .put("1302", "DES_KPI	中间密钥密钥用途第一位为非9. ");
        errCodeTable.put("1303",
                "DES_DKG	分散数据异常,长度异常或含有非法字符.");
        errCodeTable
                .put(
                        "1304",
                        "DES_KEX	KEK 密钥用途第5-8位为非’0000’时,需被导出的密钥的密钥类型与KEK 密钥用途第5-8位不一致 ");
        errCodeTable
                .put("1305", "DES_KPI ,SM4_KPI	分量表示错误,字典只有0,1,2  ");
        errCodeTable
                .put("1306",
                        "DES_KPI ,SM4_KPI	分量为0时 ,中间密钥不为全0.  ");
        errCodeTable.put("1307",
                "DES_ZTL，SM4_ZTL ,DES_KGL，RSA_KGL,RSA_RTL	转加密的密钥密钥类型错误或者密钥类型不在规定的数据字典内  ");
        errCodeTable
                .put("1308", "DES_KGL,DES_KGN	密钥长度错误,数据字典为1,2,3  ");
        errCodeTable
                .put("1401", "SM4_KXG 	密钥类型错误，字典只有0050，0070 ");
        errCodeTable
                .put("1402", "SM2_KIM,SM2_KTB	SM2公私钥导入时要素（X/Y/D）长度不正确  ");
        // The 15xx and 16xx entries cover SM2 signing, verification, key-pair and certificate
        // errors. 1602 to 1604 are marked as system-level faults for the device vendor to analyze.
        errCodeTable.put("1501", "SM2_DSV, SM2_PKX	SM2验证签名失败 ");
        errCodeTable
                .put(
                        "1502",
                        "SM2_DSG, SM2_PCG	SM2签名生成失败，非密钥错、数据长度，可能是底层硬件报错  ");
        errCodeTable.put("1503",
                "SM2_DSG, SM2_DSV	指令输入的签名数据长度错误 （对输入数据直接签名，不使用HASH时,要求签名数据长度必须为32字节） ");
        errCodeTable.put("1504",
                "SM2_KPG，SM2_KTB	输入的模式参数非法，只能取值0、1、2之一  ");
        errCodeTable.put("1505", "SM2_DSG, SM2_DSV	输入的HASH参数非法，只能取值0、1、2之一  ");
        errCodeTable
                .put("1506",
                        "SM2_DSG, SM2_DSV	输入的ID长度错误， HASH参数为0、1时，输入ID长度必须为0000，后面必须没有ID数据  ");
        errCodeTable.put("1601", "SM2_DSV	签名值长度错误 ");
        errCodeTable.put("1602",
                "SM2_KPG	密码机产生SM2 密钥对错误，此错误为系统级错误，需厂商来分析  ");
        errCodeTable
                .put("1603",
                        "SM2_DSV, SM2_DSG, SM2_GCR, SM2_PCG	密码机计算SM3 HASH 错误，此错误为系统级错误，需厂商来分析  ");
        errCodeTable
                .put("1604", "SM2_GCR	加密机产生SM2证书请求错误，此错误为系统级错误，需厂商来分析  ");
        errCodeTable.put("1605", "SM2_PCG	SM2公钥证书格式错误  ");
        errCodeTable
                .put("1606",
                        "SM2_PCG	SM2证书公钥和私钥中公钥部分不匹配  ");
        // The 17xx entries belong to the HSM_ management instructions, mainly IP allow-list
        // handling, where only the IPv4 format flag 0 is accepted (1701).
        errCodeTable.put("1701",
                "HSM_ACS, HSM_LAC, HSM_LAD	IP格式标识只能为0：IPv4，暂不支持IPv6   ");
        errCodeTable.put("1702", "HSM_ACS, HSM_LAD	IP格式错误   ");
        errCodeTable.put("1703", "HSM_ACS	IP已存在  ");
        errCodeTable.put("1704", "HSM_ACS	IP白名单个数已超过上限   ");
        errCodeTable.put("1705", "HSM_LAC	IP白名单为空  ");
        errCodeTable.put("1706", "HSM_LAD	IP地址不匹配  ");
        errCodeTable.put("1707", "HSM_VER	获取加密机版本信息失败   ");
        errCodeTable.put("1708", "HSM_ACS HSM_DCS	用户权限错误");
        errCodeTable.put("1709", "HSM_DCS	管理员IP不可删除  ");
        errCodeTable
                .put("1801",
                        "DES_MAV,DES_MAG,DES_MPG,DES_ZTL,DES_KPI,DES_KCV	密码卡转换工总行密钥错误  ");
        errCodeTable
                .put("1802",
                        "DES_MAV,DES_MAG,DES_MPG,DES_ZTL,DES_KPI,DES_KCV	密码卡转换到工总行密钥错误  ");
        errCodeTable.put("1803", "DES_ZTL,SM4_ZTL	密码卡lmk转为kek错误  ");
        errCodeTable.put("1804", "DES_KGN,DES_KPI	密码卡lmk转为lmk错误 ");
        errCodeTable.put("1805", "DES_KGN,DES_KPI	密码卡kek转为lmk错误  ");
        errCodeTable.put("1806", "DES_ENC	密码卡加密错误   ");
        errCodeTable.put("1807", "DES_DEC	密码卡解密错误  ");
        errCodeTable.put("1808", "DES_KPI,SM4_KPI	密码卡分量合成错误   ");
        errCodeTable.put("1809", "DES_ZTL，DES_KPI，DES_KGN	密码卡KCI生成错误    ");
        errCodeTable.put("1901", "SHA_OWH	chaining_vector错误  ");
        errCodeTable.put("1902",
                "SM4_AQC，SM4_APC,SM4_MAC	卡号+卡序列号数据长度错误或含有非法字符   ");
        errCodeTable.put("1903", "SM4_AQC,SM4_APC,SM4_MAC	ATC 含有非法字符 ");
        errCodeTable.put("1904", "SM4_AQC,SM4_APC,SM4_MAC	ARQC 含有非法字符 ");
        errCodeTable.put("1905", "SM4_AQC,SM4_APC,SM4_MAC	ARC 含有非法字符 ");
        // 0001 and 0002 are not failures: they mean the password passed with medium or low
        // strength. A caller must not treat every table hit as an error.
        errCodeTable.put("0001", "DES_PCK,SM4_PCK	验证通过，密码强度中  ");
        errCodeTable.put("0002", "DES_PCK,SM4_PCK	验证通过，密码强度低  ");
        // 2001 to 2007 report password policy checks in order: minimum length, maximum length,
        // weak-password match, repeated digits, repeated letters, sequential digits and sequential
        // letters.
        errCodeTable
                .put("2001", "DES_PCK,SM4_PCK	密码下限校验失败，密码长度不符合最短密码长度要求  ");
        errCodeTable
                .put("2002", "DES_PCK,SM4_PCK	密码上限校验失败，密码长度超过最长密码长度要求  ");
        errCodeTable.put("2003",
                "DES_PCK,SM4_PCK	弱密码检查失败，客户密码和某个弱密码串相同  ");
        errCodeTable
                .put("2004", "DES_PCK,SM4_PCK	密码重复数字检查失败，输入密码为重复数字  ");
        errCodeTable
                .put("2005", "DES_PCK,SM4_PCK	密码重复字母检查失败，输入密码为重复字母  ");
        errCodeTable
                .put("2006", "DES_PCK,SM4_PCK	密码顺序数字检查失败，输入密码为顺序(逆序)数字 ");
        errCodeTable
                .put("2007", "DES_PCK,SM4_PCK	密码顺序字母检查失败，输入密码为顺序(逆序)字母 ");
        errCodeTable
                .put("2020",
                        "DES_PCK,SM4_PCK,DES_PNG,SM4_PNG,DES_PNV,SM4_PNV	电子银行传输密码格式错(包括数据不满足BASE64编码、解密处理发现补位不符合、解密后有效字符不是电子银行规定的字符集内字符) ");
        errCodeTable.put("2021", "DES_PNG	唯一ID内容不符合字符集要求 ");
        errCodeTable.put("2022", "DES_PNV,SM4_PNV	网银密码验证失败（上送密码和存储密码不一致）");
        // 2040 and 2041 cover RSA encryption input longer than the modulus allows, and decryption
        // output that fails the format check. They are the last entries in the table.
        errCodeTable.put("2040", "RSA_ENC	加密数据长度超过公钥模长以及算法所要求的最大长度  ");
        errCodeTable
                .put("2041",
                        "RSA_DEC，SM2_DEC,SM2_I1D	解密错误，解密数据不满足格式要求  ");

    }

}
