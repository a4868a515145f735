package com.dortaria.diffusion.journal.repository;

/**
 * Holds whether each action is journaled.
 */
public final class ActionJournalingStatusRepository {
}
