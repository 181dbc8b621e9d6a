/*
 * Holds one item read from an Atom or RSS feed. Text fields are stored as given. The two dates
 * arrive as strings and are kept as milliseconds since the epoch. Both date setters go through one
 * shared routine that reads the text as GMT and stores 0 when parsing fails.
 */
package com.sydarel.feed;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Represents an ATOM or RSS feed entry.
 * 
 */
public final class FeedEntry {
	
	private String title;
	private String link;
	private String description;
	private String id;
    private long issuedDate;
    private long publishedDate;
    
    /**
     * Both formats are static and shared by every entry, and parseDate sets their time zone to GMT
     * before each parse. The ISO pattern matches a literal Z rather than reading an offset.
     */
    public static SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH); 
    public static SimpleDateFormat rfc822DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH); 
    
    /**
     * Appends '0' until the text ends in "00", so at most two characters are added: "...:00Z"
     * becomes "...:00Z00" and "" becomes "00". SimpleDateFormat.parse(String) does not have to
     * consume the whole string, so digits after a full pattern match are not read. Null input
     * throws.
     */
    private static long parseDate(String date, SimpleDateFormat sdf) {
    	// pad with zeros until the string ends in "00"
    	while(!date.endsWith("00"))
    		date+="0";
    	
		long time=0;
		try {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			time = sdf.parse(date.trim()).getTime();
		} catch (ParseException e) {
			// A ParseException is only printed, and the caller receives 0.
			e.printStackTrace();
		}
    	return time;
    }
    
    public long getIssuedDate() {
    	return issuedDate;
    }
    
    public void setIssuedDate(String issuedDate) {
    	this.issuedDate = parseDate(issuedDate, isoDateFormat);
    }
    
    public long getPublishedDate() {
    	return publishedDate;
    }
    
    public void setPublishedDate(String publishedDate) {
    	this.publishedDate = parseDate(publishedDate, isoDateFormat);
    }

    public void setPublishedDateRfc822(String publishedDate) {
    	this.publishedDate = parseDate(publishedDate, rfc822DateFormat);
    }
    
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public String toString() {
		return "Entry [title=" + title + ", link=" + link + ", description=" + description
				+ ", id=" + id + ", issuedDate=" + issuedDate
				+ ", publishedDate=" + publishedDate + ", name=" + name
				+ ", email=" + email + "]";
	}

	/**
	 * Author name and email, package-private. They are set by setName and setEmail and printed by
	 * toString.
	 */
	String name;
	String email;
}
