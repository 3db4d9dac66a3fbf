package io.taltenor.processing.example;

import io.taltenor.processing.ProcessPrinter;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.config.EnableProcessing;
import io.taltenor.processing.tracking.ProcessTracker;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * The example host of the library: runs the order process once on the order id (and quantity) given on its command
 * line, logs the result and the process tree, and keeps serving /process/{id}.
 */
@Slf4j
@EnableProcessing
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner runOrder(OrderProcess orderProcess, ProcessTracker processTracker) {
        return args -> {
            if (args.length == 0) {
                return;
            }
            ProcessResult<String> result = orderProcess.start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 1);
            log.info("Order process {} ended {} with {}", result.getProcessId(), result.getState(), result.getValue());
            log.info("Process tree, also at /process/{}:\n{}", result.getProcessId(),
                    new ProcessPrinter(processTracker).toString(result.getProcessId(), true, true));
        };
    }
}
