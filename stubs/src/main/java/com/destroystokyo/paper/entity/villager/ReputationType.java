// Stand-in for Paper, which can't be had here.
package com.destroystokyo.paper.entity.villager;

public enum ReputationType { MAJOR_NEGATIVE, MINOR_NEGATIVE, MINOR_POSITIVE, MAJOR_POSITIVE }
