/*
 * Holds one choice of a custom item: the label shown, the value stored and its sort position. It
 * is Serializable with a fixed version id.
 */
package com.jalnovan.android.custom;

import java.io.Serializable;

/**
 * カスタム項目の選択肢（表示ラベル・値・並び順）
 */
public class CRMOptionItemObject implements Serializable {

	/**
	 * Fixed so that serialized copies stay readable as long as the fields keep matching.
	 */
	private static final long serialVersionUID = 1L;

	private String	optionLabel;
	private String	optionValue;
	private int		optionSortOrder;

	public String getOptionLabel() {
		return optionLabel;
	}

	public void setOptionLabel(String optionLabel) {
		this.optionLabel = optionLabel;
	}

	public String getOptionValue() {
		return optionValue;
	}

	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}

	public void setOptionSortOrder(int optionSortOrder) {
		this.optionSortOrder = optionSortOrder;
	}
}
