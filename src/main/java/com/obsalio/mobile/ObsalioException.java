package com.obsalio.mobile;

/**
 * Checked exception carrying a numeric code. The code comes from an ErrorCode, or is -1 when built
 * from a cause.
 */
public class ObsalioException extends Exception {
	private static final long serialVersionUID = 1L;

	private int code;

	public ObsalioException(ErrorCode errorCode, String message) {
		super(message);
		this.code = errorCode.getValue();
	}

	public ObsalioException(String message, Throwable cause) {
		super(message, cause);
		// -1 marks an exception with no ErrorCode. No ErrorCode uses that value.
		this.code = -1;
	}

	public ObsalioException(Throwable cause) {
		super(cause);
		this.code = -1;
	}
	
	/**
	 * Returns the ErrorCode value passed in, or -1 for the constructors that take only a message
	 * and cause, or only a cause.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Error Codes:
	 *
	 * <ul>
	 * <li>100: Internal server error</li>
	 * <li>101: I/O error</li>
	 * <li>102: Response data is null</li>
	 * <li>103: Http protocol error</li>
	 * <li>104: Malformed url</li>
	 * <li>105: Invalid JSON</li>
	 * <li>106: Invalid date format</li>
	 * <li>107: Invalid request</li>
	 * <li>108: Invalid server response</li>
	 * <li>109: Unsupported encoding</li>
	 * <li>110: Invalid action token</li>
	 * <li>111: Limit exceeded</li>
	 * <li>112: Account type limit</li>
	 * 
	 * <li>131: Required field is missing</li>
	 * <li>132: Invalid data type</li>
	 * <li>133: Invalid key</li>
	 * <li>134: Invalid path</li>
	 * <li>135: Invalid object name</li>
	 * <li>136: Value cannot be zero</li>
	 * 
	 * <li>151: Invalid email</li>
	 * <li>152: Invalid password</li>
	 * <li>153: Email address is already registered</li>
	 * <li>154: Login error</li>
	 * <li>155: Register error</li>
	 * <li>156: Update error</li>
	 * 
	 * <li>171: Invalid latitude</li>
	 * <li>172: Invalid longitude</li>
	 *
	 * <li>181: Invalid Facebook JSON in response</li>
	 * <li>182: Invalid Facebook URL</li>
	 * <li>183: Facebook I/O exception</li>
	 * 
	 * <li>204: Device is not registered to Obsalio</li>
	 * </ul>
	 */
	public enum ErrorCode {
		/**
		 * getCode returns these numbers, so callers compare against them. Changing a value changes
		 * what existing callers see. The list above groups them by range.
		 */
		EC_INTERNAL_SERVER_ERROR(100),
		EC_IO_EXCEPTION(101),
		EC_NULL_EXCEPTION(102),
		EC_HTTP_PROTOCOL_EXCEPTION(103),
		EC_INVALID_URL(104),
		EC_INVALID_JSON(105),
		EC_INVALID_DATE_FORMAT(106),
		EC_INVALID_REQUEST(107),
		EC_INVALID_RESPONSE(108),
		EC_UNSUPPORTED_ENCODING(109),
		EC_INVALID_ACTION_TOKEN(110),
		EC_LIMIT_EXCEEDED(111),
		EC_ACCOUNT_TYPE_LIMIT(112),
		EC_REQUIRED_FIELD(131),
		EC_INVALID_DATA_TYPE(132),
		EC_INVALID_KEY(133),
		EC_INVALID_PATH(134),
		EC_INVALID_OBJECT_NAME(135),
		EC_VALUE_ZERO(136),
		EC_INVALID_EMAIL(151),
		EC_INVALID_PASSWORD(152),
		EC_ALREADY_REGISTERED_EMAIL(153),
		EC_USER_LOGIN_ERROR(154),
		EC_USER_REGISTER_ERROR(155),
		EC_USER_UPDATE_ERROR(156),
		EC_INVALID_LATITUDE(171),
		EC_INVALID_LONGITUDE(172),
		EC_FACEBOOK_INVALID_JSON(181),
		EC_FACEBOOK_INVALID_URL(182),
		EC_FACEBOOK_IO_EXCEPTION(183),
		EC_FB_ERROR(184),
		EC_FB_DIALOG_ERROR(185),
		EC_TW_ERROR(194),
		EC_PUSH_MESSAGE_EMPTY(201),
		EC_PUSH_MESSAGE_LIMIT(202),
		EC_PUSH_ERROR(203),
		EC_PUSH_DEVICE_NOT_REGISTERED(204);

		private final int errorCode;

		ErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getValue() {
			return errorCode;
		}
	}
}
