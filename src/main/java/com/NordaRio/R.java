package com.NordaRio;

public final class R {
}
