package cn.limc.androidcharts.entity;

/**
 * Stand-in for limc's Android-Charts IStickEntity: one stick of a stick chart (its high, low and
 * date).
 */
public interface IStickEntity {
	double getHigh();

	double getLow();

	int getDate();
}
