package com.velbevik.navigation.routing;

public class RouteCalculator {
    public interface RouteCalcListener {}
}
