/*
 * Holds the constants of a text exchange between agent and integrator: a document splits into
 * groups, groups into records on newlines and records into fields on "^". Headers carry a protocol
 * name and a protocol type in fixed fields of 20 and 30 bytes, and the int constants name data
 * kinds and first protocol versions.
 */
package com.dalrimex.j2ee.agent;

public class IgConstants {
	/** エージェントテキスト情報ドキュメントデリミタ(グループ) */
	public static final String INTEGRATION_DELIMITER_GROUP = "__GROUP__";
	
	/** エージェントテキスト情報ドキュメントデリミタ(レコード) */
	public static final String INTEGRATION_DELIMITER_RECORD = "\n";

	/** エージェントテキスト情報ドキュメントデリミタ(フィールド) */
	public static final String INTEGRATION_DELIMITER_FIELD = "^";

	/** ヘッダプロトコル名称(第一版) */
	public static final String INTEGRATION_HEADER_PROTOCOL_NAME_V1 = "SeculogicAgent_3.5C";
	/**
	 * getBytes() uses the platform default charset; in any ASCII-compatible one this name is 19
	 * bytes, one short of its 20-byte field, and the two type strings below are 22 and 17 bytes
	 * against 30.
	 */
	public static final byte[] INTEGRATION_HEADER_PROTOCOL_NAME_V1_BYTES = INTEGRATION_HEADER_PROTOCOL_NAME_V1.getBytes();

	/** ヘッダプロトコル名称固定長部テキスト情報は固定20バイト */
	public static final int INTEGRATION_HEADER_PROTOCOL_NAME_V1_LENGTH = 20;
	
	/** ヘッダプロトコル種別(J2EEトランザクション) */
	public static final String INTEGRATION_HEADER_PROTOCOL_TYPE_J2EE_TRANSACTION = "J2EE_AGENT_TRANSACTION";
	public static final byte[] INTEGRATION_HEADER_PROTOCOL_TYPE_J2EE_TRANSACTION_BYTES = INTEGRATION_HEADER_PROTOCOL_TYPE_J2EE_TRANSACTION.getBytes();

	/** ヘッダプロトコル種別(エージェントからのコマンド) */
	public static final String HEADER_PROTOCOL_TYPE_SECU_AGENT_COMMAND = "SLCommandReceiver";
	public static final byte[] HEADER_PROTOCOL_TYPE_SECU_AGENT_COMMAND_BYTES = HEADER_PROTOCOL_TYPE_SECU_AGENT_COMMAND.getBytes();

	/** ヘッダプロトコル種別固定長部テキスト情報は固定30バイト */
	public static final int INTEGRATION_HEADER_PROTOCOL_TYPE_LENGTH = 30;

	/** データ種別(基本) */
	public static final int TO_INTEGRATION_DATA_TYPE_BASE = 1;

	/** データ種別(対話性能情報) */
	public static final int TO_INTEGRATION_DATA_TYPE_REAL_PERF = 2;

	/** データ種別(最小応答時間情報) */
	public static final int TO_INTEGRATION_DATA_TYPE_MIN_PERF = 3;

	/** エージェント連携ヘッダ(インテグレーター：エージェントコンフィグ)プロトコル種別第一版 */
	public static final int HEADER_PROTOCOL_TO_INTEGRATION_CONFIG_V1 = 1;

	/** エージェント連携ヘッダ(エージェント    ：インテグレーター J2EEエージェント)プロトコル種別第一版 */
	public static final int HEADER_PROTOCOL_TO_INTEGRATION_J2EE_BASE_V1 = 1;
	
	/** エージェント連携ヘッダ(インテグレーター：ダッシュボード)プロトコル第一版 */
	public static final int HEADER_PROTOCOL_TO_INTEGRATION_DASHBOARD_BASE_V1 = 1;

}
