package hu.mitedor.core.model
