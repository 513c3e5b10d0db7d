Stand-in status: all data feeds are running.
