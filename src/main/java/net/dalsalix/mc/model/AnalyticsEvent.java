/*
 * Holds one analytics event as a category, action, label, optional numeric value and indexed
 * custom dimensions. Each setter returns the same instance, so calls can be chained.
 */
package net.dalsalix.mc.model;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent
{
	private String category;
	private String action;
	private String label;
	/**
	 * Boxed, so it stays null until setValue is called, which tells "no value" apart from 0.
	 */
	private Long value;
	
	private Map<Integer, String> customDimension;
	
	
	public AnalyticsEvent()
	{
		customDimension = new HashMap<Integer, String>();
	}


	public String getCategory()
	{
		return category;
	}


	public AnalyticsEvent setCategory(String category)
	{
		this.category = category;
		return this;
	}


	public String getAction()
	{
		return action;
	}


	public AnalyticsEvent setAction(String action)
	{
		this.action = action;
		return this;
	}


	public String getLabel()
	{
		return label;
	}


	public AnalyticsEvent setLabel(String label)
	{
		this.label = label;
		return this;
	}


	public AnalyticsEvent setValue(long newValue)
	{
		this.value = newValue;
		return this;
	}


	public Long getValue()
	{
		return value;
	}
	
	
	public AnalyticsEvent setCustomDimension(int index, String text)
	{
		// A repeated index replaces the earlier text for that index.
		customDimension.put(index, text);
		return this;
	}


	public Map<Integer, String> getCustomDimension()
	{
		// Returns the map itself, so changes made through it alter this event.
		return customDimension;
	}
	
	

}
