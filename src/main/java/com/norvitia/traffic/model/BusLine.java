/*
 * Holds one bus line query-history entry: its number, direction, and start and end stations, set
 * once by the constructor and only read afterwards through getters.
 */
package com.norvitia.traffic.model;

/**
 * 公交线路（查询历史）
 */
public class BusLine {
	/** 线路编号 */
	private String buslinenum;

	/** 方向 */
	private String direction;

	/** 起点站 */
	private String stationbStart;

	/** 终点站 */
	private String stationbEnd;

	public BusLine(String buslinenum, String direction, String stationbStart, String stationbEnd) {
		this.buslinenum = buslinenum;
		this.direction = direction;
		this.stationbStart = stationbStart;
		this.stationbEnd = stationbEnd;
	}

	public String getBuslinenum() {
		return buslinenum;
	}

	public String getDirection() {
		return direction;
	}

	public String getStationbStart() {
		return stationbStart;
	}

	public String getStationbEnd() {
		return stationbEnd;
	}
}
