/*
 * One recording period. It holds features with counts, values with counts and totals, and
 * exceptions; StatisticsContainer looks up each entry by name or by exception details.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

/** What was recorded between a start and a stop */
class Session {
	/** .NET ticks of the start */
	final long Start;
	final List<Feature> Features = new ArrayList<Feature>();
	final List<Feature> FeatureValues = new ArrayList<Feature>();
	final List<ThrowableStat> Exceptions = new ArrayList<ThrowableStat>();

	Session(long start) {
		Start = start;
	}

	/** A copy of the counts as they are now */
	Session Copy() {
		Session copy = new Session(Start);
		for (Feature feature : Features) {
			copy.Features.add(new Feature(feature.Name, feature.Count, feature.Total));
		}
		for (Feature value : FeatureValues) {
			copy.FeatureValues.add(new Feature(value.Name, value.Count, value.Total));
		}
		for (ThrowableStat e : Exceptions) {
			copy.Exceptions.add(new ThrowableStat(e.ExceptionType, e.Message, e.StackTrace, e.CallingSite, e.Count));
		}
		return copy;
	}

	/** A feature's use count, and for a feature value the total of the values */
	static class Feature {
		final String Name;
		/**
		 * These are mutable so that recording can raise them in place; Total stays 0 for plain
		 * features.
		 */
		long Count, Total;

		Feature(String name, long count, long total) {
			Name = name;
			Count = count;
			Total = total;
		}
	}
}
