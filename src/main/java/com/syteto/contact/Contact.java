/*
 * Serializable holder for one phone entry: a display name, a number, a photo URI, a photo id and a
 * free-form extra string. Callers fill it through setters after the no-argument constructor.
 */
package com.syteto.contact;

import java.io.Serializable;

public class Contact implements Serializable
{
	private String 		name;
	private String 		number;
	private String 		photoUri;
	private String 		extra;
	/**
	 * Row id of the contact's photo, set from the PHOTO_ID column.
	 */
	private long 		photoId;
	
	public Contact()
	{	
	}
	
	public String getName() 
	{
		return name;
	}
	
	public void setPhotoId(long photoId)
	{
		this.photoId = photoId;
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

	public String getPhotoUri() 
	{
		return photoUri;
	}
	public void setPhotoUri(String photoUri) 
	{
		this.photoUri = photoUri;
	}
	public String getExtra() 
	{
		return extra;
	}
	public void setExtra(String extra) 
	{
		this.extra = extra;
	}
}
