package com.nordedex.iseek.standard.agents;

// SHELL
public class QueryAgent {
}
