/*
 * Keeps a set of subscription groups, each naming a symbol, exhange, type and platform plus a
 * timestamp. Equality and hashing use only the four descriptive fields and leave out the
 * timestamp, so the set holds at most one group per combination. Adding an equal group with a
 * newer timestamp leaves the stored one in place. getSubscriptionGroups returns the live set, so
 * callers add and remove entries on it directly.
 */
package velox.config.beans;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.builder.CompareToBuilder;

import velox.api.layer1.data.ProviderType;

public class SubscriptionDialogSettings {
	
	public static class SubscriptionDialogGroup implements Comparable<SubscriptionDialogGroup> {

		private String symbol;
		private String exhange;
		private String type;
		private ProviderType platform;
		
		private long timestamp;

		@SuppressWarnings("unused")
		private SubscriptionDialogGroup() {
		}
		
		public SubscriptionDialogGroup(String symbol, String exhange, String type, ProviderType platform, long timestamp) {
			this.symbol = symbol;
			this.exhange = exhange;
			this.type = type;
			this.platform = platform;
			this.timestamp = timestamp;
		}

		public String getSymbol() {
			return symbol;
		}

		public String getExhange() {
			return exhange;
		}

		public String getType() {
			return type;
		}

		public ProviderType getPlatform() {
			return platform;
		}

		public long getTimestamp() {
			return timestamp;
		}

		/**
		 * Folds the four fields in with 31 and counts null as 0. The timestamp stays out so that
		 * the hash agrees with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((exhange == null) ? 0 : exhange.hashCode());
			result = prime * result + ((platform == null) ? 0 : platform.hashCode());
			result = prime * result + ((symbol == null) ? 0 : symbol.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SubscriptionDialogGroup other = (SubscriptionDialogGroup) obj;
			if (exhange == null) {
				if (other.exhange != null)
					return false;
			} else if (!exhange.equals(other.exhange))
				return false;
			// Platform is compared by reference, not with equals.
			if (platform != other.platform)
				return false;
			if (symbol == null) {
				if (other.symbol != null)
					return false;
			} else if (!symbol.equals(other.symbol))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}

		@Override
        public String toString() {
            return "SubscriptionDialogGroup [symbol=" + symbol + ", exhange=" + exhange + ", type=" + type + ", platform=" + platform + "]";
        }

		/**
		 * Orders by platform, then type, then exhange, then symbol, and CompareToBuilder puts null
		 * before any value. Example: with the same platform and type, exhange "A" sorts before "B"
		 * whatever the symbols are.
		 */
		@Override
        public int compareTo(SubscriptionDialogGroup o) {
			CompareToBuilder compareToBuilder = new CompareToBuilder();
	
			compareToBuilder.append(platform, o.platform);
			compareToBuilder.append(type, o.type);
			compareToBuilder.append(exhange, o.exhange);
			compareToBuilder.append(symbol, o.symbol);
			
			return compareToBuilder.toComparison();
        }
	}
	
	/**
	 * Not reassigned after construction, and the getter exposes this same set, so changes made
	 * through it are what these settings hold.
	 */
	private HashSet<SubscriptionDialogGroup> subscriptionGroups = new HashSet<>();

	public Set<SubscriptionDialogGroup> getSubscriptionGroups() {
		return subscriptionGroups;
	}

}
