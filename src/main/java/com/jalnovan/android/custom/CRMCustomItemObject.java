/*
 * Turns a server response into rows of custom item definitions for building forms. The label part
 * of the response holds item definitions under "CustomItem". These are sorted by SortOrder and,
 * for each data record, paired with that record's value under the item's name. With no data
 * records, a single row of definitions without values is returned for entering a new record. Each
 * item also carries its options, sorted by their own SortOrder, with values turned into strings.
 */
package com.jalnovan.android.custom;

import com.jalnovan.android.common.CRMJSONObject;
import com.jalnovan.android.common.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CRMCustomItemObject implements Serializable {

	private static final long serialVersionUID = -5745838823054042439L;

	/**
	 * Keys read from the response maps; item and option sort orders share the key "SortOrder".
	 */
	private static final String JSON_CUSTOM_ITEMS 						= "CustomItem";
	private static final String JSON_CUSTOM_ITEMS_SORT_ORDER			= "SortOrder";
	private static final String JSON_CUSTOM_ITEMS_LABEL					= "Label";
	private static final String JSON_CUSTOM_ITEMS_INPUT_TYPE			= "InputType";
	private static final String JSON_CUSTOM_ITEMS_NAME					= "ItemName";
	private static final String JSON_CUSTOM_ITEMS_REQUIRED_FLAG			= "RequiredFlag";
	private static final String JSON_CUSTOM_ITEMS_OPTIONS				= "Options";
	private static final String JSON_CUSTOM_ITEMS_OPTION_LABEL			= "OptionLabel";
	private static final String JSON_CUSTOM_ITEMS_OPTION_VALUE			= "OptionValue";
	private static final String JSON_CUSTOM_ITEMS_OPTION_SORT_ORDER		= "SortOrder";

	private String 							itemName;
	private String 							inputType;
	private String 							label;
	private boolean							requiredFlag;
	private int								sortOrder;
	private List<CRMOptionItemObject>		options;
	private Object							value;

	/**
	 * Returns one list per data record, each holding one item per definition in sort order; for
	 * example 2 records and 3 definitions give 2 lists of 3. A missing or empty definition list
	 * gives an empty outer list even when data is present.
	 */
	public static List<List<CRMCustomItemObject>> objectsWithData(CRMJSONObject responseObject)
	{
		List<List<CRMCustomItemObject>>		customController = new ArrayList<List<CRMCustomItemObject>>();
		if(responseObject == null ||
		   responseObject.getLabel() == null ||
		   responseObject.getLabel().get(CRMCustomItemObject.JSON_CUSTOM_ITEMS) == null ||
		   ((List<Map<String, Object>>) responseObject.getLabel().get(CRMCustomItemObject.JSON_CUSTOM_ITEMS)).size() == 0) {
			return customController;
		}

		// This is the response's own list, so sorting it reorders the response object too.
		List<Map<String, Object>>			customLabels = (List<Map<String, Object>>)(responseObject.getLabel().get(CRMCustomItemObject.JSON_CUSTOM_ITEMS));

		// ********************************************************************
		// ラベル情報のソート
		// ********************************************************************
		Collections.sort(customLabels,
		new Comparator<Map<String, ?>>
		() {
			@Override
			public int compare(Map<String, ?> result1, Map<String, ?> result2) {
				int	value1 = Util.toNumber(result1.get(JSON_CUSTOM_ITEMS_SORT_ORDER)).intValue();
				int	value2 = Util.toNumber(result2.get(JSON_CUSTOM_ITEMS_SORT_ORDER)).intValue();
				// Collections.sort is stable, so definitions with equal SortOrder keep their order
				// from the response.
				return (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
			}
		}
		);

		// ********************************************************************
		// カスタマイズデータをオブジェクトに変換
		// ********************************************************************
		if(responseObject.getData() != null && responseObject.getData().size() > 0) {
			for (Map<String, ?> dataMap : responseObject.getData()) {
				List<CRMCustomItemObject>	itemObjects = new ArrayList<CRMCustomItemObject>();
				Map<String, Object>			objectMap = new HashMap<String, Object>();
				// A record without a nested "CustomItem" map gets an empty map, so every item in
				// its row has a null value.
				if(dataMap.get(CRMCustomItemObject.JSON_CUSTOM_ITEMS) instanceof Map) {
					objectMap = (Map<String, Object>) dataMap.get(CRMCustomItemObject.JSON_CUSTOM_ITEMS);
				}
				for (Map<String, Object> labelMap : customLabels) {
					// The value is looked up by the definition's ItemName; a name the record lacks
					// yields null.
					itemObjects.add(CRMCustomItemObject.createCustomItemObject(objectMap.get((String) labelMap.get(CRMCustomItemObject.JSON_CUSTOM_ITEMS_NAME)), labelMap));
				}
				customController.add(itemObjects);
			}
		}
		// ********************************************************************
		// ニューレコード文字の場合は、ラベル情報だけである。
		// ********************************************************************
		else {
			List<CRMCustomItemObject>	itemObjects = new ArrayList<CRMCustomItemObject>();
			for (Map<String, Object> labelMap : customLabels) {
				itemObjects.add(CRMCustomItemObject.createCustomItemObject(null, labelMap));
			}
			customController.add(itemObjects);
		}

		return customController;
	}
	private static CRMCustomItemObject createCustomItemObject(Object value, Map<String, Object> resultMap) {
		CRMCustomItemObject 			obj = new CRMCustomItemObject();
		obj.itemName 					= (String)resultMap.get(JSON_CUSTOM_ITEMS_NAME);
		obj.inputType 					= (String)resultMap.get(JSON_CUSTOM_ITEMS_INPUT_TYPE);
		obj.label 					= (String)resultMap.get(JSON_CUSTOM_ITEMS_LABEL);
		obj.sortOrder 					= Util.toNumber(resultMap.get(JSON_CUSTOM_ITEMS_SORT_ORDER)).intValue();
		// Any number above zero marks the item required; for example 1 is required, while 0 and -1
		// are not.
		obj.requiredFlag 				= (Util.toNumber(resultMap.get(JSON_CUSTOM_ITEMS_REQUIRED_FLAG)).intValue() > 0);
		obj.value						= value;

		List<Map<String, Object>>		opts = (List<Map<String, Object>>) resultMap.get(JSON_CUSTOM_ITEMS_OPTIONS);
		List<CRMOptionItemObject>		customOptions = new ArrayList<CRMOptionItemObject>();
		if(opts != null && opts.size() > 0) {
			// Like the definitions, the options list inside the response map is sorted in place.
			Collections.sort(opts,
			new Comparator<Map<String, ?>>
			() {
				@Override
				public int compare(Map<String, ?> result1, Map<String, ?> result2) {
					int	value1 = Util.toNumber(result1.get(JSON_CUSTOM_ITEMS_OPTION_SORT_ORDER)).intValue();
					int	value2 = Util.toNumber(result2.get(JSON_CUSTOM_ITEMS_OPTION_SORT_ORDER)).intValue();
					return (value1 < value2) ? -1 : ((value1 == value2) ? 0 : 1);
				}
			}
			);
			for (Map<String, Object> optionObject : opts) {
				Object	optionValue = optionObject.get(JSON_CUSTOM_ITEMS_OPTION_VALUE);
				String	valueString = "";
				// Numeric option values are printed as whole numbers through longValue, so 3, 3.0
				// and 3.7 all become "3"; any other value is cast to String and passed through
				// nullToBlank.
				if(optionValue != null && optionValue instanceof Number) {
					valueString = String.format(Locale.JAPANESE, "%d", ((Number)optionValue).longValue());
				}
				else {
					valueString = Util.nullToBlank((String)optionValue);
				}
				CRMOptionItemObject thisOption = new CRMOptionItemObject();
				thisOption.setOptionLabel((String) optionObject.get(JSON_CUSTOM_ITEMS_OPTION_LABEL));
				thisOption.setOptionValue(valueString);
				thisOption.setOptionSortOrder(Util.toNumber(optionObject.get(JSON_CUSTOM_ITEMS_OPTION_SORT_ORDER)).intValue());
				customOptions.add(thisOption);
			}
		}
		// Items without options still get an empty list, never null.
		obj.setOptions(customOptions);
		return obj;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getInputType() {
		return inputType;
	}

	public void setInputType(String inputType) {
		this.inputType = inputType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String labelName) {
		this.label = labelName;
	}

	public int getSortOrder() {
		return this.sortOrder;
	}
	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public boolean getRequiredFlag() {
		return requiredFlag;
	}

	public void setRequiredFlag(boolean requiredFlag) {
		this.requiredFlag = requiredFlag;
	}

	public List<CRMOptionItemObject> getOptions() {
		return options;
	}

	public void setOptions(List<CRMOptionItemObject> options) {
		this.options = options;
	}

	public Object getValue() {
		return this.value;
	}
	public void setValue(Object value) {
		this.value = value;
	}
}
