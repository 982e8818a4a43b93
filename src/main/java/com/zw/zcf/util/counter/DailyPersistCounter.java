package com.zw.zcf.util.counter;

import com.zw.zcf.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes its counts under name_period, the period being the day (type 0), the hour (1) or the
 * minute (2) of the write: into field of that hash, or onto the key itself when field is blank.
 */
public class DailyPersistCounter extends PersistCounter {

	private static final String[] PERIOD_FORMATS = {"yyyyMMdd", "yyyyMMddHH", "yyyyMMddHHmm"};

	private String name;
	private String field;
	private String periodFormat;

	public DailyPersistCounter(Long persistInterval, String name, String field, int persistType,
			ICounterPersistDao persistDao) {
		super(persistInterval, persistDao);
		this.name = name;
		this.field = field;
		// A persistType outside 0 to 2 throws ArrayIndexOutOfBoundsException here.
		this.periodFormat = PERIOD_FORMATS[persistType];
	}

	@Override
	protected void persist(long change) throws Exception {
		// The period is that of the write, not of the counting, so counts made just before a
		// boundary land in the next period.
		String key = name + "_" + new SimpleDateFormat(periodFormat).format(new Date());
		// Only a null or zero-length field writes onto the key itself.
		if (StringUtils.isEmpty(field)) {
			persistDao.inc(key, change);
		} else {
			persistDao.hinc(key, field, change);
		}
	}
}
