/*
 * Holds one alarm, made of a title, a message value, an alarm threshold, an optional warning
 * threshold and a severity level, and compares alarms by value.
 */
package com.zw.zcf.monitor.alarm;

/**
 * 告警消息封装类
 */
public class AlarmInfo {
	/**
	 * 告警标题
	 */
	private String alarmTitle;
	/**
	 * 告警内容
	 */
	private String alarmValue;
	/**
	 * 告警阈值
	 */
	private long alarmThreshold;

	/**
	 * 预警阈值
	 */
	private long warningThreshold;
	/**
	 * 级别
	 */
	private String level;
	
	/**
	 * These are the level strings used here; CRITICAL is the default when a constructor gets no
	 * level, and any passed level is stored as given.
	 */
	public static final String LEVEL_DEBUG = "DEBUG";
	public static final String LEVEL_WARNING = "WARNING";
	public static final String LEVEL_CRITICAL = "CRITICAL";

    /**
     * Each shorter constructor delegates to the five-argument one, filling in an empty value, a
     * warning threshold of -1 and the CRITICAL level wherever they are omitted.
     */
    public AlarmInfo(String alarmTitle, String alarmValue, long alarmThreshold) {
        this(alarmTitle,alarmValue,alarmThreshold,-1,LEVEL_CRITICAL);
    }
    public AlarmInfo(String alarmTitle, long alarmThreshold) {
        this(alarmTitle,"",alarmThreshold,-1,LEVEL_CRITICAL);
    }
	/**
	 * Example: new AlarmInfo("queue size", 1000, 800) stores value "", alarm threshold 1000,
	 * warning threshold 800 and level CRITICAL.
	 */
	public AlarmInfo(String alarmTitle, long alarmThreshold,long warningThreshold) {
		this(alarmTitle,"",alarmThreshold,warningThreshold,LEVEL_CRITICAL);
	}

    public AlarmInfo(String alarmTitle, String alarmValue, long alarmThreshold, String level) {
        this(alarmTitle,alarmValue,alarmThreshold,-1,level);
    }
    public AlarmInfo(String alarmTitle, long alarmThreshold, String level) {
        this(alarmTitle,"",alarmThreshold,-1,level);
    }
	public AlarmInfo(String alarmTitle, long alarmThreshold,long warningThreshold, String level) {
		this(alarmTitle,"",alarmThreshold,warningThreshold,level);
	}
	/**
	 * Stores every argument as given, null included, with no check on how the two thresholds
	 * relate.
	 */
	public AlarmInfo(String alarmTitle, String alarmValue, long alarmThreshold,long warningThreshold, String level) {
		this.alarmTitle = alarmTitle;
		this.alarmValue = alarmValue;
		this.alarmThreshold = alarmThreshold;
		this.warningThreshold = warningThreshold;
		this.level = level;
	}
	public long getAlarmThreshold() {
		return alarmThreshold;
	}

	public void setAlarmThreshold(long alarmThreshold) {
		this.alarmThreshold = alarmThreshold;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public long getWarningThreshold() {
		return warningThreshold;
	}

	public void setWarningThreshold(long warningThreshold) {
		this.warningThreshold = warningThreshold;
	}

	public String getAlarmTitle() {
		return alarmTitle;
	}

	public void setAlarmTitle(String alarmTitle) {
		this.alarmTitle = alarmTitle;
	}

	public String getAlarmValue() {
		return alarmValue;
	}

	public void setAlarmValue(String alarmValue) {
		this.alarmValue = alarmValue;
	}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AlarmInfo)) return false;

        AlarmInfo alarmInfo = (AlarmInfo) o;

        if (alarmThreshold != alarmInfo.alarmThreshold) return false;
        if (warningThreshold != alarmInfo.warningThreshold) return false;
        if (alarmTitle != null ? !alarmTitle.equals(alarmInfo.alarmTitle) : alarmInfo.alarmTitle != null) return false;
        if (alarmValue != null ? !alarmValue.equals(alarmInfo.alarmValue) : alarmInfo.alarmValue != null) return false;
        if (level != null ? !level.equals(alarmInfo.level) : alarmInfo.level != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = alarmTitle != null ? alarmTitle.hashCode() : 0;
        result = 31 * result + (alarmValue != null ? alarmValue.hashCode() : 0);
        result = 31 * result + (int) (alarmThreshold ^ (alarmThreshold >>> 32));
        result = 31 * result + (int) (warningThreshold ^ (warningThreshold >>> 32));
        result = 31 * result + (level != null ? level.hashCode() : 0);
        return result;
    }
}
