/*
 * Holds one score entry, made up of a user, a version, a score, a level and several environment
 * strings, and writes it out as newline-separated key=value text. The short constructor passes
 * defaults to the full one, which checks the required fields before storing anything.
 */
package com.brinevex.phallout;

public class ScoreRecord
    {
    /**
     * Joins the key=value lines built by toString; no separator follows the last line.
     */
    protected static char lineSeparator = '\n';

    protected static String usernameKey = "username=";
    protected static String versionKey = "version=";
    protected static String scoreKey = "score=";
    protected static String levelKey = "level=";
    protected static String platformKey = "platform=";
    protected static String profileKey = "profile=";
    protected static String configurationKey = "configuration=";
    protected static String encodingKey = "encoding=";
    protected static String localeKey = "locale=";

    /**
     * index and timestamp are set only through the full constructor, and toString does not write
     * them.
     */
    protected int index;
    protected long timestamp;
    protected String username;
    protected String version;
    protected int score;
    protected int level;
    protected String platform;
    protected String profile;
    protected String configuration;
    protected String encoding;
    protected String locale;

    public ScoreRecord(String username, String version, int score, int level, String platform, String profile, String configuration, String encoding, String locale)
	{
	// Records built without an index or a timestamp get -1 and 0.
	this(-1,0L,username, version, score, level, platform, profile, configuration, encoding, locale);
	}

    public ScoreRecord(int index,long timestamp,String username, String version, int score, int level, String platform, String profile, String configuration, String encoding, String locale)
	{
	// Only username and version are required; the other strings may be null and are stored as
	// given.
	if (username != null && version != null)
	    {
	    this.index=index;
	    this.timestamp=timestamp;
	    this.username = username;
	    this.version = version;
	    this.score = score;
	    this.level = level;
	    this.platform = platform;
	    this.profile = profile;
	    this.configuration = configuration;
	    this.encoding = encoding;
	    this.locale = locale;
	    return;
	    }
	// Reached when username or version is null; the message is the same in both cases.
	throw new IllegalArgumentException("PhalloutScore: Invalid version number.");
	}

    public String toString()
	{
	// Fields are written in a fixed order, with null values appended as the text "null"; for
	// example, score 5 and level 2 give the lines "score=5" and "level=2".
	StringBuffer buffer = new StringBuffer();
	buffer.append(usernameKey);buffer.append(username);buffer.append(lineSeparator);
	buffer.append(versionKey);buffer.append(version);buffer.append(lineSeparator);
	buffer.append(scoreKey);buffer.append(score);buffer.append(lineSeparator);
	buffer.append(levelKey);buffer.append(level);buffer.append(lineSeparator);
	buffer.append(platformKey);buffer.append(platform);buffer.append(lineSeparator);
	buffer.append(profileKey);buffer.append(profile);buffer.append(lineSeparator);
	buffer.append(configurationKey);buffer.append(configuration);buffer.append(lineSeparator);
	buffer.append(encodingKey);buffer.append(encoding);buffer.append(lineSeparator);
	buffer.append(localeKey);buffer.append(locale);
	return buffer.toString();
	}
    }
