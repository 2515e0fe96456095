/*
 * Mutable holder for one contact's name, number, email, note and address, plus fields named day,
 * time and callType. Every field is a String with a getter and a setter, and no value is checked
 * or converted on the way in or out.
 */
package com.syteto.contact;

public class ContactDetail 
{
	private String 		name;
	private String 		number;
	private String 		email;
	private String 		note;
	private String 		address;
	/**
	 * Day and time are stored exactly as given; nothing here parses or formats them.
	 */
	private String 		day;
	private String 		time;
	private String 		callType;
	
	public String getName() 
	{
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public String getNumber() 
	{
		return number;
	}
	public void setNumber(String number) 
	{
		this.number = number;
	}
	public String getEmail() 
	{
		return email;
	}
	public void setEmail(String email) 
	{
		this.email = email;
	}
	public String getNote() 
	{
		return note;
	}
	public void setNote(String note) 
	{
		this.note = note;
	}
	public String getAddress() 
	{
		return address;
	}
	public void setAddress(String address) 
	{
		this.address = address;
	}
	public String getDay() 
	{
		return day;
	}
	public void setDay(String day) 
	{
		this.day = day;
	}
	public String getTime() 
	{
		return time;
	}
	public void setTime(String time) 
	{
		this.time = time;
	}
	public String getCallType() 
	{
		return callType;
	}
	public void setCallType(String callType) 
	{
		this.callType = callType;
	}
}
