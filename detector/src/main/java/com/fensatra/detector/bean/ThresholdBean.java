/*
 * Holds ten string bounds, a floor and a ceiling for each of temperature, humidity, inner
 * pressure, outer pressure and inner-outer pressure difference. Values can be set through the
 * all-argument constructor, through the nested builder (whose build() calls that constructor), or
 * after the no-argument constructor through the public fields or the setters that Lombok's @Data
 * generates. The hand-written getters and toString stand in place of Lombok's, since Lombok skips
 * methods that already exist. No parsing or range checking happens here, so any text, or null, is
 * kept exactly as given.
 */
package com.fensatra.detector.bean;

import lombok.Data;

/**
 * 阈值Bean
 *
 */
@Data
public class ThresholdBean {
    /**
     * 温度下限
     */
    public String temperatureFloor;
    /**
     * 温度上限
     */
    public String temperatureCeiling;
    /**
     * 湿度下限
     */
    public String humidityFloor;
    /**
     * 湿度上限
     */
    public String humidityCeiling;
    /**
     * 内部压强下限
     */
    public String innerPressureFloor;
    /**
     * 内部压强上限
     */
    public String innerPressureCeiling;
    /**
     * 外部压强下限
     */
    public String outerPressureFloor;
    /**
     * 外部压强上限
     */
    public String outerPressureCeiling;
    /**
     * 内外压差下限
     */
    public String diffPressureFloor;
    /**
     * 内外压差上限
     */
    public String diffPressureCeiling;

    /**
     * Arguments are matched by position, and all ten are Strings, so swapping two still compiles
     * but stores a floor as a ceiling. build() relies on this exact order.
     */
    public ThresholdBean(String temperatureFloor, String temperatureCeiling, String humidityFloor,
            String humidityCeiling, String innerPressureFloor, String innerPressureCeiling, String outerPressureFloor,
            String outerPressureCeiling, String diffPressureFloor, String diffPressureCeiling) {
        this.temperatureFloor = temperatureFloor;
        this.temperatureCeiling = temperatureCeiling;
        this.humidityFloor = humidityFloor;
        this.humidityCeiling = humidityCeiling;
        this.innerPressureFloor = innerPressureFloor;
        this.innerPressureCeiling = innerPressureCeiling;
        this.outerPressureFloor = outerPressureFloor;
        this.outerPressureCeiling = outerPressureCeiling;
        this.diffPressureFloor = diffPressureFloor;
        this.diffPressureCeiling = diffPressureCeiling;
    }

    /**
     * Leaves every field null until it is assigned directly or through the generated setters.
     */
    public ThresholdBean() {}

    /**
     * Returns the stored text as is: null when unset, and never converted to a number.
     */
    public String getTemperatureFloor() {
        return this.temperatureFloor;
    }

    public String getTemperatureCeiling() {
        return this.temperatureCeiling;
    }

    public String getHumidityFloor() {
        return this.humidityFloor;
    }

    public String getHumidityCeiling() {
        return this.humidityCeiling;
    }

    public String getInnerPressureFloor() {
        return this.innerPressureFloor;
    }

    public String getInnerPressureCeiling() {
        return this.innerPressureCeiling;
    }

    public String getOuterPressureFloor() {
        return this.outerPressureFloor;
    }

    public String getOuterPressureCeiling() {
        return this.outerPressureCeiling;
    }

    public String getDiffPressureFloor() {
        return this.diffPressureFloor;
    }

    public String getDiffPressureCeiling() {
        return this.diffPressureCeiling;
    }

    /**
     * Reads through the getters, so an unset field prints as the word null. For example, a bean
     * with only temperatureFloor "10" begins "ThresholdBean(temperatureFloor=10,
     * temperatureCeiling=null".
     */
    public String toString() {
        return "ThresholdBean(temperatureFloor=" + this.getTemperatureFloor() + ", temperatureCeiling="
                + this.getTemperatureCeiling() + ", humidityFloor=" + this.getHumidityFloor() + ", humidityCeiling="
                + this.getHumidityCeiling() + ", innerPressureFloor=" + this.getInnerPressureFloor()
                + ", innerPressureCeiling=" + this.getInnerPressureCeiling() + ", outerPressureFloor="
                + this.getOuterPressureFloor() + ", outerPressureCeiling=" + this.getOuterPressureCeiling()
                + ", diffPressureFloor=" + this.getDiffPressureFloor() + ", diffPressureCeiling="
                + this.getDiffPressureCeiling() + ")";
    }

    /**
     * Each call returns a new builder with every field null, so separate callers never share
     * partly filled values.
     */
    public static ThresholdBean.ThresholdBeanBuilder builder() {
        return new ThresholdBean.ThresholdBeanBuilder();
    }

    /**
     * A mutable collector that mirrors the bean's ten fields. Each setter returns the same builder
     * so calls can be chained, and calling a setter twice keeps only the last value.
     */
    public static class ThresholdBeanBuilder {
        private String temperatureFloor;
        private String temperatureCeiling;
        private String humidityFloor;
        private String humidityCeiling;
        private String innerPressureFloor;
        private String innerPressureCeiling;
        private String outerPressureFloor;
        private String outerPressureCeiling;
        private String diffPressureFloor;
        private String diffPressureCeiling;

        /**
         * Package-private, so code in other packages obtains a builder only through
         * ThresholdBean.builder().
         */
        ThresholdBeanBuilder() {}

        public ThresholdBean.ThresholdBeanBuilder temperatureFloor(String temperatureFloor) {
            this.temperatureFloor = temperatureFloor;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder temperatureCeiling(String temperatureCeiling) {
            this.temperatureCeiling = temperatureCeiling;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder humidityFloor(String humidityFloor) {
            this.humidityFloor = humidityFloor;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder humidityCeiling(String humidityCeiling) {
            this.humidityCeiling = humidityCeiling;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder innerPressureFloor(String innerPressureFloor) {
            this.innerPressureFloor = innerPressureFloor;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder innerPressureCeiling(String innerPressureCeiling) {
            this.innerPressureCeiling = innerPressureCeiling;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder outerPressureFloor(String outerPressureFloor) {
            this.outerPressureFloor = outerPressureFloor;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder outerPressureCeiling(String outerPressureCeiling) {
            this.outerPressureCeiling = outerPressureCeiling;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder diffPressureFloor(String diffPressureFloor) {
            this.diffPressureFloor = diffPressureFloor;
            return this;
        }

        public ThresholdBean.ThresholdBeanBuilder diffPressureCeiling(String diffPressureCeiling) {
            this.diffPressureCeiling = diffPressureCeiling;
            return this;
        }

        /**
         * Hands the current values to the ten-argument constructor, so any field never set becomes
         * null in the bean. For example,
         * builder().humidityFloor("20").humidityCeiling("80").build() yields a bean whose other
         * eight bounds are null. The builder keeps its values afterwards, so a second build()
         * makes another bean with the same contents.
         */
        public ThresholdBean build() {
            return new ThresholdBean(this.temperatureFloor, this.temperatureCeiling, this.humidityFloor,
                    this.humidityCeiling, this.innerPressureFloor, this.innerPressureCeiling, this.outerPressureFloor,
                    this.outerPressureCeiling, this.diffPressureFloor, this.diffPressureCeiling);
        }

        /**
         * Reads the builder's own fields directly, which shows what build() would pass to the
         * constructor at this moment.
         */
        public String toString() {
            return "ThresholdBean.ThresholdBeanBuilder(temperatureFloor=" + this.temperatureFloor
                    + ", temperatureCeiling=" + this.temperatureCeiling + ", humidityFloor=" + this.humidityFloor
                    + ", humidityCeiling=" + this.humidityCeiling + ", innerPressureFloor=" + this.innerPressureFloor
                    + ", innerPressureCeiling=" + this.innerPressureCeiling + ", outerPressureFloor="
                    + this.outerPressureFloor + ", outerPressureCeiling=" + this.outerPressureCeiling
                    + ", diffPressureFloor=" + this.diffPressureFloor + ", diffPressureCeiling="
                    + this.diffPressureCeiling + ")";
        }
    }
}
