package de.priritor.commons.statistics;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.util.ClasspathUtil;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for calculating potential cost savings when migrating to Atlassian Cloud.
 * Calculates savings based on inactive users (users who haven't been active for 14+ days).
 *
 * <p>The savings are derived from the Cloud pricing tiers bundled as classpath resources:
 * the price per user for the current user count is multiplied by the number of inactive users.
 */
@Component
public class CloudMigrationService {

    private static final Logger logger = LoggerFactory.getLogger(CloudMigrationService.class);

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ActivityStatisticsService statisticsService;
    /**
     * Caches per lowercased product. computeIfAbsent does not store a null result, so a missing or
     * broken pricing file is read again on every call.
     */
    private final Map<String, CloudPricing> pricingCache = new ConcurrentHashMap<>();

    @Autowired
    public CloudMigrationService(@Nonnull ActivityStatisticsService statisticsService) {
        this.statisticsService = statisticsService;
    }

    /**
     * Calculate the potential cost savings for migrating to Atlassian Cloud.
     * Uses the most recent stored activity statistics and Cloud pricing
     * to estimate savings from not having to pay for inactive users.
     *
     * @param hostProduct The host product name
     * @return CloudMigrationData with calculated savings, or data with error message if not available
     */
    @Nonnull
    public CloudMigrationData calculateSavingsData(@Nullable String hostProduct) {
        if (hostProduct == null || hostProduct.isEmpty()) {
            return new CloudMigrationData("Unknown", 0, 0, 0, 0, false, "No host product specified.");
        }

        // Lowercasing gives one cache key and one resource name per product regardless of caller
        // casing; for example, "JIRA" becomes "jira" and is shown as "Jira".
        String product = hostProduct.toLowerCase();
        String productName = product.substring(0, 1).toUpperCase() + product.substring(1);

        List<StoredActivityStatistics> allStats = statisticsService.getAll();
        if (allStats.isEmpty()) {
            logger.debug("No activity statistics available for Cloud migration calculation");
            return new CloudMigrationData(productName, 0, 0, 0, 0, false,
                    "No activity statistics collected yet. Statistics are collected periodically.");
        }

        // Index 0 is the newest row because getAll sorts by COLLECTED_AT descending.
        ActivityStatisticsData latestData = allStats.get(0).getData();
        int totalUsers = latestData.getTotalUsers();
        int inactive14Days = latestData.getInactive14Days();

        CloudPricing cloudPricing = pricingCache.computeIfAbsent(product, this::loadPricing);
        if (cloudPricing == null) {
            logger.debug("No pricing data available for product: {}", product);
            return new CloudMigrationData(productName, totalUsers, inactive14Days, 0, 0, false,
                    "Pricing data not available for this product.");
        }

        // Calculate annual savings using: annualPrice / totalUsers * inactiveUsers
        int currentAnnualPrice = cloudPricing.getAnnualPriceForUsers(totalUsers);
        // Annual tiers hold a total price for the tier, so the per-user share is derived. For
        // example, 5000 for 100 users with 20 inactive gives 50 per user and savings of 1000. Zero
        // users yields zero savings, not a division by zero.
        double perUserAnnualCost = totalUsers > 0 ? (double) currentAnnualPrice / totalUsers : 0;
        int annualSavings = (int) Math.round(perUserAnnualCost * inactive14Days);

        // Calculate monthly savings
        double currentMonthlyPrice = cloudPricing.getMonthlyPriceForUsers(totalUsers);
        // The monthly total is already per-user times count, so this gives back the tier's
        // per-user price.
        double perUserMonthlyCost = totalUsers > 0 ? currentMonthlyPrice / totalUsers : 0;
        int monthlySavings = (int) Math.round(perUserMonthlyCost * inactive14Days);

        return new CloudMigrationData(productName, totalUsers, inactive14Days, annualSavings, monthlySavings, true,
                null);
    }

    @Nullable
    private CloudPricing loadPricing(@Nonnull String product) {
        // The product name is inserted into the resource path as given, after lowercasing.
        String path = "/de/priritor/commons/statistics/pricing/" + product + "-cloud-pricing.json";
        try {
            String json = ClasspathUtil.readFromClasspath(path, CloudMigrationService.class);
            return OBJECT_MAPPER.readValue(json, CloudPricing.class);
        } catch (Exception e) {
            logger.error("Failed to load pricing from {}", path, e);
            return null;
        }
    }

    /**
     * Internal class for deserializing Cloud pricing JSON files.
     */
    static class CloudPricing {

        @JsonProperty
        private List<MonthlyPricingTier> monthlyTiers;

        @JsonProperty
        private List<AnnualPricingTier> annualTiers;

        public List<MonthlyPricingTier> getMonthlyTiers() {
            return monthlyTiers != null ? monthlyTiers : Collections.emptyList();
        }

        public List<AnnualPricingTier> getAnnualTiers() {
            return annualTiers != null ? annualTiers : Collections.emptyList();
        }

        /**
         * Get the total annual price for a given number of users.
         * Looks up the tier that matches the user count.
         */
        public int getAnnualPriceForUsers(int userCount) {
            // Zero users are priced as one, so a tier always matches when the tiers start at 1.
            if (userCount < 1) {
                userCount = 1;
            }
            // The first matching tier wins, so overlapping ranges resolve in file order. Bounds
            // are inclusive.
            for (AnnualPricingTier tier : getAnnualTiers()) {
                if (userCount >= tier.getMinUsers() && userCount <= tier.getMaxUsers()) {
                    return tier.getPrice();
                }
            }
            // If no matching tier, use the last tier
            if (!getAnnualTiers().isEmpty()) {
                return getAnnualTiers().get(getAnnualTiers().size() - 1).getPrice();
            }
            return 0;
        }

        /**
         * Get the total monthly price for a given number of users.
         * Multiplies the per-user price by the user count.
         */
        public double getMonthlyPriceForUsers(int userCount) {
            if (userCount < 1) {
                userCount = 1;
            }
            // Same inclusive, first-match rule as annual pricing, but the result is scaled by the
            // user count. For example, 120 users at 7.5 gives 900.
            for (MonthlyPricingTier tier : getMonthlyTiers()) {
                if (userCount >= tier.getMinUsers() && userCount <= tier.getMaxUsers()) {
                    return userCount * tier.getPricePerUser();
                }
            }
            // If no matching tier, use the last tier
            if (!getMonthlyTiers().isEmpty()) {
                MonthlyPricingTier lastTier = getMonthlyTiers().get(getMonthlyTiers().size() - 1);
                return userCount * lastTier.getPricePerUser();
            }
            return 0;
        }
    }

    static class MonthlyPricingTier {

        @JsonProperty
        private int minUsers;

        @JsonProperty
        private int maxUsers;

        @JsonProperty
        private double pricePerUser;

        public int getMinUsers() {
            return minUsers;
        }

        public int getMaxUsers() {
            return maxUsers;
        }

        public double getPricePerUser() {
            return pricePerUser;
        }
    }

    static class AnnualPricingTier {

        @JsonProperty
        private int minUsers;

        @JsonProperty
        private int maxUsers;

        @JsonProperty
        private int price;

        public int getMinUsers() {
            return minUsers;
        }

        public int getMaxUsers() {
            return maxUsers;
        }

        public int getPrice() {
            return price;
        }
    }
}
